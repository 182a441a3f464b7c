<html><body>
<p>Olá ${usuario.nome},</p>
<p>Para definir uma nova senha no ${modulo}, acesse: <a href="${externalLink}">${externalLink}</a></p>
<p>Se não foi você quem pediu, ignore esta mensagem.</p>
</body></html>
