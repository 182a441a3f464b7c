<html><body>
<p>${evento!}</p>
<p>${(faleConosco.nome)!} (${(faleConosco.email)!}): ${(faleConosco.assunto)!}</p>
<p>${(faleConosco.mensagem)!}</p>
<p>Acesse: <a href="${externalLink}">${externalLink}</a></p>
</body></html>
