<html><body>
<#if licencas??>
<ul><#list licencas as item><li>${item.nroLicenca!} ${item.descricao!} (${item.dataVencimento!}) <a href="${item.externalUrl!}">${item.externalUrl!}</a></li></#list></ul>
</#if>
</body></html>
