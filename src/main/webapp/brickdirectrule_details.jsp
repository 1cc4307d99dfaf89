<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Brick direct rule</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>${message}</h1>
<c:if test="${error_msg_rulenotfound == 'show'}"><p>The direct rule ${fn:escapeXml(param.EditDirectRuleID)} was not found.</p></c:if>
<c:if test="${error_msg_rulenotidetical == 'show'}"><p>The values sent belong to another radio or rule id: the rule was not written.</p></c:if>
<c:if test="${ruleSucessfullyWritten == 'yes'}"><p>The rule was stored and written to the brick.</p></c:if>
<c:if test="${ruleSucessfullyWritten == 'no' and error_msg_rulenotidetical != 'show'}"><p>Nothing changed: the rule was not written.</p></c:if>

<c:set var="rule" value="${sessionScope.db_directruleobj}"/>
<c:if test="${not empty param.EditDirectRuleID and error_msg_rulenotfound != 'show' and not empty rule}">
<h2>Rule ${rule.ruleId} of the radio ${rule.bricksuniqueId}</h2>
<script>
/* asks for the rule as the brick answered readDRULE (tab separated RDRL fields) and shows fields 3 to 11 */
function readBrickRule(correlID) {
	var row = document.getElementById("brickvalues");
	row.innerHTML = "<td colspan='9'>reading ...</td>";
	postTo("JSPBrickDirectRuleDetails", {actionPara: "pollBrickValues", EditDirectRuleID: "${rule.uniqueId}", correlID: correlID}, function (answer) {
		row.innerHTML = "";
		answer.split("\t").slice(3).forEach(function (value) { row.insertCell().textContent = value; });
	});
}
</script>
<h3>On the brick</h3>
<table id="brickrule">
<tr><th>rule</th><th>status</th><th>event</th><th>OW compare value</th><th>OW operation (hex)</th><th>event value</th><th>action</th><th>action value</th><th>time</th></tr>
<tr id="brickvalues"><td colspan="9">not read</td></tr>
</table>
<button onclick="readBrickRule('')">Read the rule from the brick</button>
<c:if test="${empty ruleSucessfullyWritten and not empty CORRELID_READDIRECTRULE}"><script>readBrickRule("${CORRELID_READDIRECTRULE}");</script></c:if>

<h3>Change the rule</h3>
<form action="JSPBrickDirectRuleDetails" method="post">
<input type="hidden" name="actionPara" value="writeRule">
<input type="hidden" name="EditDirectRuleID" value="${rule.uniqueId}">
<input type="hidden" name="correlID" value="${CORRELID_READDIRECTRULE}">
<input type="hidden" name="brickID" value="${rule.bricksuniqueId}">
<input type="hidden" name="ruleID" value="${rule.ruleId}">
<table>
<tr><td>description</td><td><input name="new_ruledescription" value="${fn:escapeXml(rule.ruledescription)}"></td></tr>
<tr><td>status (0-255)</td><td><input name="new_status" type="number" min="0" max="255" value="${rule.status}"></td></tr>
<tr><td>event</td><td><select name="new_eventsource"><option value="${fn:escapeXml(rule.event)}">${fn:escapeXml(rule.event)}</option>
  <option>D0</option><option>D1</option><option>E6</option><option>E7</option><option value="110">seconds timer (110)</option><option value="120">minutes timer (120)</option></select></td></tr>
<tr><td>event value of D0, D1, E6, E7 (0-255)</td><td><input name="new_compvalueaio" type="number" min="0" max="255" value="${rule.compvaluea}"></td></tr>
<tr><td>seconds of the seconds timer</td><td><input name="new_compvaluea110" type="number" min="0" max="255" value="${rule.compvaluea}"></td></tr>
<tr><td>minutes of the minutes timer</td><td><input name="new_compvaluea120" type="number" min="0" max="255" value="${rule.compvaluea}"></td></tr>
<tr><td>OW operation (0-255)</td><td><input name="new_tempvalueoperation" type="number" min="0" max="255" value="${rule.operation}"></td></tr>
<tr><td>OW compare value (operation above 9: in tenths)</td><td><input name="new_tcv" value="${rule.compvalueow}"></td></tr>
<tr><td>action</td><td><select name="new_action"><option value="${fn:escapeXml(rule.action)}">${fn:escapeXml(rule.action)}</option>
  <option>UART1</option><option>B0</option><option>B1</option><option>B2</option><option>B3</option><option>B4</option><option>B5</option><option>B6</option><option>B7</option></select></td></tr>
<tr><td>action value (0-255)</td><td><input name="new_action_value" type="number" min="0" max="255" value="${rule.actionvalue}"></td></tr>
</table>
<input type="submit" value="Write the rule to the brick">
</form>
</c:if>

<h2>Direct rules</h2>
<table id="directrulesindb_list">
<tr><th>radio</th><th>rule</th><th>description</th><th></th></tr>
<c:forEach var="r" items="${directrulesindb_list}">
  <tr><td>${r.bricksuniqueId}</td><td>${r.ruleId}</td><td>${fn:escapeXml(r.ruledescription)}</td><td><a href="JSPBrickDirectRuleDetails?EditDirectRuleID=${r.uniqueId}">details</a></td></tr>
</c:forEach>
</table>

<%@ include file="WEB-INF/pending.jspf" %>
</body></html>
