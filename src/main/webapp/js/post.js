/*
 * POSTs the fields (an object or a form) to the servlet, then runs "then" with the answer, or
 * reloads the page when no "then" is given.
 */
function postTo(url, fields, then) {
	var body = new URLSearchParams(fields instanceof HTMLFormElement ? new FormData(fields) : fields);
	return fetch(url, { method: "POST", body: body }).then(function (r) {
		if (!r.ok) {
			alert(url + " answered " + r.status);
		}
		return r.text();
	}).then(then || function () { location.reload(); });
}
