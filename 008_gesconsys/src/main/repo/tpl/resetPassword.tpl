<html><body>
<p>Olá ${usuario.nome},</p>
<p>Recebemos um pedido de nova senha no ${modulo}. Para definir a nova senha, acesse: <a href="${externalLink}">${externalLink}</a></p>
</body></html>
