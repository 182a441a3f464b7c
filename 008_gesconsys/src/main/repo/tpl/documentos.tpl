<html><body>
<p>${evento!}</p>
<p>${(empresa.nomeFantasia)!}: documento ${(documento.nome)!} ${(documento.descricao)!}<#if (usuario.nome)??>, por ${usuario.nome}</#if>.</p>
<p><a href="${externalLink!}">${externalLink!}</a></p>
<p>${sysDate?string("dd/MM/yyyy HH:mm")}</p>
</body></html>
