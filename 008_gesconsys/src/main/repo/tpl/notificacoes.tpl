<html><body>
<p>${evento!}</p>
<p>${notificacao.descricao!}</p>
<p><a href="${externalLink!}">${externalLink!}</a></p>
</body></html>
