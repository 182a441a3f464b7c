<html><body>
<p>${(fornecedor.nome)!}</p>
<p>${evento!}</p>
<p>${(empresa.nomeFantasia)!}: contrato ${contrato!}, documento ${documento!} carta ${nroCarta!}<#if (usuario.nome)??>, por ${usuario.nome}</#if>.</p>
<p>${assunto!}</p>
<p>${observacoes!}</p>
<p>Acesse: <a href="${externalLink}">${externalLink}</a></p>
</body></html>
