<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><title>Remote control</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<script>
/* sets the output port and shows the value the brick acknowledges (this can take a while) */
function setPort(port) {
	document.getElementById("answer").textContent = "waiting for the brick " + port + " ...";
	postTo("JSPRemoteControl", { commando: "savechangeOutputPort", port: port, valueOfPort: document.getElementById("set_" + port).value }, function (answer) {
		document.getElementById("answer").textContent = answer || "the input was not accepted";
		var ack = JSON.parse(answer || "null");
		if (ack) {
			document.getElementById("value_" + port).textContent = ack.value + " at " + ack.readingts;
		}
	});
}
</script>
<h1>${message}</h1>
<h2>Active output ports</h2>
<table id="activeoutputportlist">
<tr><th>port</th><th>description</th><th>last value</th><th></th></tr>
<c:forEach var="p" items="${sessionScope.activeoutputportlist}">
  <tr><td>${p.brickid}</td><td>${p.description}</td><td id="value_${p.brickid}">${p.val} at ${p.timestamp}</td>
  <td><select id="set_${p.brickid}"><c:forEach var="v" items="${sessionScope.DROP_DOWN_IO_VALS}"><option value="${v[0]}">${v[1]}</option></c:forEach></select>
  <button onclick="setPort('${p.brickid}')">Set</button></td></tr>
</c:forEach>
</table>
<pre id="answer"></pre>
<h2>All output ports</h2>
<table id="brickssensorlistall">
<c:forEach var="b" items="${sessionScope.brickssensorlistall}"><tr><td>${b.brickuniqueid}</td><td>${b.userdescription}</td><td>${b.status == 1 ? 'active' : 'inactive'}</td></tr></c:forEach>
</table>
<h2>Discovered radios</h2>
<table id="nodelist">
<c:forEach var="n" items="${nodelist}"><tr><td>${n.brickuniqueId}</td><td>${n.status == '1' ? 'in database' : 'new'}</td></tr></c:forEach>
</table>
</body></html>
