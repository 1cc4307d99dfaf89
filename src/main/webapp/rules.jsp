<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Rules</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<script>
/* the forms send their values in the address: drop them so a reload does not send them again */
if (location.search) {
	history.replaceState(null, "", "JSPRules");
}
/* shows the fields of the chosen action kind */
function actionFields(select) {
	["email", "twitter", "portout"].forEach(function (kind) {
		select.form.querySelector(".fields-" + kind).style.display = select.value == kind ? "" : "none";
	});
}
/* shows value A unless the rule is "exists", value B only for between and outside */
function ruleFields(select) {
	select.form.querySelector(".value-a").style.display = select.value == "dataexists" ? "none" : "";
	select.form.querySelector(".value-b").style.display = /AandB$/.test(select.value) ? "" : "none";
}
</script>
<h1>${message}</h1>
<p>A rule compares each new reading of its sensor: on change it fires when the reading comes to meet it, on status on every reading that meets it. A firing rule runs its active actions.</p>

<c:forEach var="b" items="${brickssensorlistall}">
<h2 id="brick_${b.uniqueId}">${b.brickuniqueid}<c:if test="${b.userdescription != b.brickuniqueid}"> - ${fn:escapeXml(b.userdescription)}</c:if></h2>
<table id="rules_${b.uniqueId}" border="1">
<tr><th>rule</th><th>trigger</th><th>description</th><th>actions</th><th>change the rule</th></tr>
<c:forEach var="r" items="${allBrickswithRuleslist}">
<c:if test="${r.brick.uniqueId == b.uniqueId}">
  <tr id="rule_${r.rule.uniqueId}"><td>${r.rule.ruletext}</td><td>${r.rule.triggertext}</td><td>${fn:escapeXml(r.rule.ruledescription)}</td>
  <td>
    <table id="actions_${r.rule.uniqueId}">
    <c:forEach var="a" items="${r.actions}">
      <tr id="action_${a.uniqueId}"><td>${a.actionname}</td>
      <td><c:choose>
        <c:when test="${a.action == 3}"><c:forEach var="o" items="${outputbricklist}"><c:if test="${o.uniqueId == a.portbrickuniqueId}">${o.brickuniqueid}</c:if></c:forEach> = ${a.portbrickvalue}</c:when>
        <c:when test="${a.action == 2}">as ${fn:escapeXml(a.address)}</c:when>
        <c:when test="${a.action == 1}">to ${fn:escapeXml(a.address)}</c:when>
      </c:choose></td>
      <td>${a.active ? 'active' : 'inactive'}</td>
      <td><c:choose>
        <c:when test="${a.active}"><button onclick="postTo('JSPRules', {command: 'inactivateAction', actionIDToInact: '${a.uniqueId}', actionToInactBelongsToRule: '${r.rule.uniqueId}'})">Deactivate</button></c:when>
        <c:otherwise><button onclick="postTo('JSPRules', {command: 'activateAction', actionIDToaCTIVATE: '${a.uniqueId}', actionToaCTBelongsToRule: '${r.rule.uniqueId}'})">Activate</button></c:otherwise>
      </c:choose>
      <button onclick="if (confirm('Delete this action?')) postTo('JSPRules', {command: 'deleteAction', actionIDToDel: '${a.uniqueId}', actionToDeleteBelongsToRule: '${r.rule.uniqueId}'})">Delete</button></td></tr>
    </c:forEach>
    </table>
    <form action="JSPRules" method="get">
      <input type="hidden" name="AddedActionForRuleuniqueID" value="${r.rule.uniqueId}">
      <select name="selectAction" onchange="actionFields(this)">
        <option value="silent">silent (log only)</option><option value="email">e-mail</option><option value="twitter">tweet</option><option value="portout">set an output port</option>
      </select>
      <span class="fields-email" style="display: none">to <input name="emailaddress" type="email" placeholder="name@example.org"></span>
      <span class="fields-twitter" style="display: none">
        consumer key <input name="oauthconsumerkey" value="${fn:escapeXml(defaultoauthconsumerkey)}">
        consumer secret <input name="oauthconsumersecret" type="password" value="${fn:escapeXml(defaultoauthconsumersecret)}">
        access token <input name="oauthaccesstoken" value="${fn:escapeXml(defaultoauthaccesstoken)}">
        access token secret <input name="oauthaccesstokensecret" type="password" value="${fn:escapeXml(defaultoauthaccesstokensecret)}">
      </span>
      <span class="fields-portout" style="display: none">
        <select name="selectOutputPort"><c:forEach var="o" items="${outputbricklist}"><option value="${o.uniqueId}">${o.brickuniqueid}<c:if test="${o.userdescription != o.brickuniqueid}"> - ${fn:escapeXml(o.userdescription)}</c:if></option></c:forEach></select>
        <select name="selectOutputPortValue"><option value="1.0000">on (1)</option><option value="0.0000">off (0)</option></select>
      </span>
      <input type="submit" value="Add action">
    </form>
  </td>
  <td>
    <form action="JSPRules" method="get">
      <input type="hidden" name="ModifiedRuleID" value="${r.rule.uniqueId}">
      <select name="selectRule" onchange="ruleFields(this)">
        <option value="dataexists" ${r.rule.operation == 'dataexists' ? 'selected' : ''}>exists</option>
        <option value="dataequalA" ${r.rule.operation == 'dataequalA' ? 'selected' : ''}>equal A</option>
        <option value="datasmallerA" ${r.rule.operation == 'datasmallerA' ? 'selected' : ''}>below A</option>
        <option value="databiggerA" ${r.rule.operation == 'databiggerA' ? 'selected' : ''}>above A</option>
        <option value="databetweenAandB" ${r.rule.operation == 'databetweenAandB' ? 'selected' : ''}>between A and B</option>
        <option value="dataoutsideAandB" ${r.rule.operation == 'dataoutsideAandB' ? 'selected' : ''}>outside A and B</option>
      </select>
      <span class="value-a" style="${r.rule.operation == 'dataexists' ? 'display: none' : ''}">A <input name="valuea" type="number" step="any" size="6" value="${r.rule.valuea}"></span>
      <span class="value-b" style="${fn:endsWith(r.rule.operation, 'AandB') ? '' : 'display: none'}">B <input name="valueb" type="number" step="any" size="6" value="${r.rule.valueb}"></span>
      <select name="triggerMechanism">
        <option value="onchange" ${r.rule.triggermethod == 'onchange' ? 'selected' : ''}>on change</option>
        <option value="onstatus" ${r.rule.triggermethod == 'onstatus' ? 'selected' : ''}>on status</option>
      </select>
      <input name="ruleDescription" value="${fn:escapeXml(r.rule.ruledescription)}">
      <input type="submit" value="Save">
    </form>
    <a href="JSPRules?deleteRuleWithID=${r.rule.uniqueId}" onclick="return confirm('Delete this rule with its actions and their log?')">Delete the rule</a>
  </td></tr>
</c:if>
</c:forEach>
</table>
<form action="JSPRules" method="get" id="addrule_${b.uniqueId}">
  New rule: <input type="hidden" name="AddedRuleForBrickuniqueID" value="${b.uniqueId}">
  <select name="selectRule" onchange="ruleFields(this)">
    <option value="dataexists">exists</option><option value="dataequalA">equal A</option><option value="datasmallerA">below A</option>
    <option value="databiggerA" selected>above A</option><option value="databetweenAandB">between A and B</option><option value="dataoutsideAandB">outside A and B</option>
  </select>
  <span class="value-a">A <input name="valuea" type="number" step="any" size="6"></span>
  <span class="value-b" style="display: none">B <input name="valueb" type="number" step="any" size="6"></span>
  <select name="triggerMechanism"><option value="onchange">on change</option><option value="onstatus">on status</option></select>
  description <input name="ruleDescription">
  <input type="submit" value="Add rule">
</form>
</c:forEach>
<c:if test="${empty brickssensorlistall}"><p>No active sensor: add sensors on the Bricks page.</p></c:if>
</body></html>
