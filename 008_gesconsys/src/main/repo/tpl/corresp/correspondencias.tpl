<html><body>
<p>${evento!}</p>
<p>${(empresa.nomeFantasia)!}: correspondência ${(correspondencia.nroDocumento)!} ${(correspondencia.assunto)!}<#if (usuario.nome)??>, por ${usuario.nome}</#if>.</p>
<#if (areaResposta.descricao)??><p>Área de resposta: ${areaResposta.descricao}<#if (gestorAreaResposta.nome)??> (${gestorAreaResposta.nome})</#if></p></#if>
<#if dataPrazoInterno??><p>Prazo interno: ${dataPrazoInterno}</p></#if>
<p>Acesse: <a href="${externalLink}">${externalLink}</a></p>
</body></html>
