<html><body>
<p>${evento!}</p>
<p>${(empresa.nomeFantasia)!}: pleito ${(pleito.id.idPleito)!} ${(pleito.descricao)!}<#if (usuario.nome)??>, por ${usuario.nome}</#if><#if ipAddress??> (${ipAddress})</#if>.</p>
<p>${sysDate?string("dd/MM/yyyy HH:mm")}</p>
</body></html>
