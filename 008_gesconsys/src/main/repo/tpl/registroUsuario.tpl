<html><body>
<p>Olá ${usuario.nome},</p>
<p>Seu registro no ${modulo} foi recebido. Para confirmá-lo, acesse: <a href="${externalLink}">${externalLink}</a></p>
</body></html>
