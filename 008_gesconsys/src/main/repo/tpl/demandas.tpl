<html><body>
<p>${evento!}</p>
<p>${(empresa.nomeFantasia)!}: demanda ${(demanda.nroProtocolo)!} ${(demanda.titulo)!}<#if (usuario.nome)??>, por ${usuario.nome}</#if>.</p>
<p>Acesse: <a href="${externalLink}">${externalLink}</a></p>
</body></html>
