<html><body>
<p>${empresa.sigla!} - ${mes!}</p>
<ul><#list obrigacoes as item><li>${(item.obrigacao.nome)!} ${(item.datObrigacao)!} <a href="${item.externalUrl!}">${item.externalUrl!}</a></li></#list></ul>
</body></html>
