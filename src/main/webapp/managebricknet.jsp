<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><title>Brick network</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<script>
/* the latest event of the radio gateway (msg_event.json), e.g. the answer to a node discovery, listed by the servlet */
function showNodes() {
	fetch("msg_event.json", { cache: "no-store" }).then(function (r) { return r.text(); }).then(function (event) {
		postTo("JSPManageBrickNet", { ajax: event }, function (page) { document.open(); document.write(page); document.close(); });
	});
}
</script>
<h1>Brick network</h1>
<p style="${error_message_no_push_brick}">No brick in the database yet: scan the network on the bricks page.</p>
<form action="JSPManageBrickNet" method="get">
  <select name="inputbrickuid"><c:forEach var="b" items="${sessionScope.VAL_PUSHBRICKS}">
    <option ${b.brickuniqueid == inputbrickuid ? 'selected' : ''}>${b.brickuniqueid}</option></c:forEach></select>
  <select name="selectedcommand"><c:forEach var="c" items="${commandlist}">
    <option value="${c[0]}" ${c[0] == selectedcommand ? 'selected' : ''}>${c[1]}</option></c:forEach></select>
  parameter <input name="commandparameter" size="8">
  correlation id <input name="correlationvalue" value="${sessionScope.correlationvalue}" readonly>
  <input type="submit" value="Send">
</form>
<c:if test="${hasinput == 'true'}"><p>${selectedcommand} for ${inputbrickuid2} written to <span id="filename">${filename}</span></p></c:if>
<c:if test="${showNDoptions == 'true'}"><p><button onclick="showNodes()">Show the nodes found</button></p></c:if>
<table id="nodelist">
<c:forEach var="n" items="${nodelist}"><tr><td>${n.brickuniqueid}</td></tr></c:forEach>
</table>
</body></html>
