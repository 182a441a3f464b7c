<html><body>
<ul><#list usuarios as usuario><li>${usuario.nome!} (${usuario.email!})</li></#list></ul>
</body></html>
