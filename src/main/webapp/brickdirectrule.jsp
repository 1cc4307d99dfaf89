<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Brick direct rules</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>${message}</h1>
<form action="JSPBrickDirectRule" method="get">
  Copy the rule <select name="CopyDirectRuleID"><c:forEach var="r" items="${directrulesindb_list}"><option value="${r.uniqueId}">${r.bricksuniqueId} rule ${r.ruleId}</option></c:forEach></select>
  to the rule id <input name="new_ruleIDTarget" type="number" min="0" max="15"> of the same radio <input type="submit" value="Copy">
</form>
<h2>Direct rules (${successfulEventsSize})</h2>
<table id="directrulesindb_list">
<tr><th>radio</th><th>rule</th><th>description</th><th>status</th><th>event</th><th>event value</th><th>OW operation</th><th>OW compare value</th><th>action</th><th>action value</th><th></th></tr>
<c:forEach var="r" items="${directrulesindb_list}">
  <tr><td>${r.bricksuniqueId}</td><td>${r.ruleId}</td><td>${fn:escapeXml(r.ruledescription)}</td><td>${r.status}</td><td>${fn:escapeXml(r.event)}</td><td>${r.compvaluea}</td>
  <td>${r.operation}</td><td>${r.compvalueow}</td><td>${fn:escapeXml(r.action)}</td><td>${r.actionvalue}</td>
  <td><a href="JSPBrickDirectRuleDetails?EditDirectRuleID=${r.uniqueId}">details</a></td></tr>
</c:forEach>
</table>

<%@ include file="WEB-INF/pending.jspf" %>
</body></html>
