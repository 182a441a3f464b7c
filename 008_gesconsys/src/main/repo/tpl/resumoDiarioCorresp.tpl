<html><body>
<#list ["criticas", "importantes", "aprovadores", "pendenciasAreas"] as grupo>
<#if .vars[grupo]??>
<p>${grupo}:</p>
<ul><#list .vars[grupo] as item><li>${item.siglaEmpresa!} ${item.assunto!} (${item.prazo!}) <a href="${item.externalUrl!}">${item.externalUrl!}</a></li></#list></ul>
</#if>
</#list>
</body></html>
