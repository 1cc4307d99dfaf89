/*
 * Draws a series [[time in ms, value], ...] loaded from a JSON file as an SVG polyline, at the
 * place of the script that calls drawChart. A refresh above 0 reloads the series every so many
 * seconds.
 */
function drawChart(jsonUrl, title, refreshSeconds) {
	var W = 600, H = 200, PAD = 40;
	var holder = document.createElement("div");
	holder.className = "chart";
	document.currentScript.parentNode.insertBefore(holder, document.currentScript);
	function text(x, y, s, anchor) {
		return '<text x="' + x + '" y="' + y + '" font-size="11" text-anchor="' + (anchor || "start") + '">' + s + "</text>";
	}
	/* x is a time in ms, or a value (histograms) */
	function xLabel(x) {
		return x > 1e11 ? new Date(x).toLocaleString() : Math.round(x * 100) / 100;
	}
	function draw() {
		fetch(jsonUrl, { cache: "no-store" }).then(function (r) { return r.json(); }).then(function (points) {
			var svg = '<svg xmlns="http://www.w3.org/2000/svg" width="' + W + '" height="' + H + '">' + text(PAD, 12, title);
			if (points.length > 0) {
				var xs = points.map(function (p) { return p[0]; }), ys = points.map(function (p) { return p[1]; });
				var x0 = Math.min.apply(null, xs), x1 = Math.max.apply(null, xs), y0 = Math.min.apply(null, ys), y1 = Math.max.apply(null, ys);
				var sx = (W - 2 * PAD) / ((x1 - x0) || 1), sy = (H - 2 * PAD) / ((y1 - y0) || 1);
				var line = points.map(function (p) {
					return (PAD + (p[0] - x0) * sx).toFixed(1) + "," + (H - PAD - (p[1] - y0) * sy).toFixed(1);
				}).join(" ");
				svg += '<polyline fill="none" stroke="black" points="' + line + '"/>'
					+ text(PAD - 4, PAD, y1, "end") + text(PAD - 4, H - PAD, y0, "end")
					+ text(PAD, H - PAD + 16, xLabel(x0)) + text(W - PAD, H - PAD + 16, xLabel(x1), "end");
			} else {
				svg += text(PAD, H / 2, "no data");
			}
			holder.innerHTML = svg + "</svg>";
		});
	}
	draw();
	if (refreshSeconds > 0) {
		setInterval(draw, refreshSeconds * 1000);
	}
}
