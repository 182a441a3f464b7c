<html><body>
<p>${empresa.razaoSocial!}: ${evento!}</p>
<#if usuario??><p>Por: ${usuario.nome!}</p></#if>
<p>Acesse: <a href="${externalLink}">${externalLink}</a></p>
</body></html>
