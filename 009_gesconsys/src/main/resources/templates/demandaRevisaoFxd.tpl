<html><body>
<p>${(empresa.nomeFantasia)!}: demanda ${demanda.nroProtocolo!} ${demanda.titulo!} (solicitada em ${datHorSolicitacaoFormatada!})</p>
<#if mensagem??><p>${mensagem}</p></#if>
<p>Acesse: <a href="${externalLink}">${externalLink}</a></p>
</body></html>
