<html><body>
<p>${evento!}</p>
<p>${(empresa.nomeFantasia)!}: documento ${documento!} carta ${nroCarta!}<#if (usuario.nome)??>, por ${usuario.nome}</#if>.</p>
<p>${assunto!}</p>
<p>${observacoes!}</p>
<p>Acesse: <a href="${externalLink}">${externalLink}</a></p>
</body></html>
