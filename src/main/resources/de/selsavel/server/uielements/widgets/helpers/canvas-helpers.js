/* Plain canvas drawing helpers shared by the canvas graphs: sizing, text, axes ticks, lines,
 * colours and colour gradients. */
(function (SG) {
	var D = SG.draw = {};
	var colorCache = {};
	var probe = null;

	/* Sizes the canvas for the device pixel ratio and returns a context drawing in CSS pixels. */
	D.setup = function (canvas, w, h) {
		var r = window.devicePixelRatio || 1;
		w = Math.max(1, Math.floor(w)); h = Math.max(1, Math.floor(h));
		if (canvas.width !== Math.round(w * r) || canvas.height !== Math.round(h * r)) {
			canvas.width = Math.round(w * r); canvas.height = Math.round(h * r);
			canvas.style.width = w + 'px'; canvas.style.height = h + 'px';
		}
		var ctx = canvas.getContext('2d');
		ctx.setTransform(r, 0, 0, r, 0, 0);
		ctx.clearRect(0, 0, w, h);
		return ctx;
	};

	D.fill = function (ctx, x, y, w, h, color) {
		if (!color || color === 'none' || color === 'transparent') { return; }
		ctx.fillStyle = color;
		ctx.fillRect(x, y, w, h);
	};

	D.font = function (size, bold) {
		return (bold ? 'bold ' : '') + (size || 11) + 'px ' + SG.C.FONT;
	};

	D.text = function (ctx, s, x, y, o) {
		o = o || {};
		ctx.save();
		ctx.font = D.font(o.size, o.bold);
		ctx.fillStyle = o.color || 'black';
		ctx.textAlign = o.align || 'left';
		ctx.textBaseline = o.baseline || 'alphabetic';
		if (o.rotate) { ctx.translate(x, y); ctx.rotate(o.rotate); x = 0; y = 0; }
		ctx.fillText(String(s), x, y);
		ctx.restore();
	};

	D.textWidth = function (ctx, s, size) {
		ctx.save();
		ctx.font = D.font(size);
		var w = ctx.measureText(String(s)).width;
		ctx.restore();
		return w;
	};

	D.line = function (ctx, x1, y1, x2, y2, color, width, dash) {
		ctx.save();
		ctx.strokeStyle = color || 'black';
		ctx.lineWidth = width || 1;
		if (dash) { ctx.setLineDash(dash); }
		ctx.beginPath();
		ctx.moveTo(x1, y1);
		ctx.lineTo(x2, y2);
		ctx.stroke();
		ctx.restore();
	};

	/* A "nice" tick step (1, 2 or 5 times a power of ten) giving at most maxCount ticks. */
	D.niceStep = function (range, maxCount) {
		if (!(range > 0) || !(maxCount > 0)) { return 1; }
		var raw = range / maxCount;
		var p = Math.pow(10, Math.floor(Math.log10(raw)));
		var m = raw / p;
		return (m <= 1 ? 1 : m <= 2 ? 2 : m <= 5 ? 5 : 10) * p;
	};

	/* Multiples of step between min and max. */
	D.ticks = function (min, max, step) {
		var out = [];
		if (!(step > 0) || !isFinite(min) || !isFinite(max)) { return out; }
		for (var v = Math.ceil(min / step) * step, n = 0; v <= max + step * 1e-9 && n < 1000; v += step, n++) {
			out.push(Math.abs(v) < step * 1e-9 ? 0 : v);
		}
		return out;
	};

	/* Formats v with as many decimals as the step needs. */
	D.fmt = function (v, step) {
		var dec = step > 0 ? Math.max(0, Math.min(6, -Math.floor(Math.log10(step) + 1e-9))) : 2;
		return Number(v).toFixed(dec);
	};

	/*
	 * Draws values as a line into rect. The values cover the view fractions from..to (0 = left
	 * edge, 1 = right edge of rect; they may lie outside when the view is zoomed further than the
	 * data). min/max map to the bottom/top of rect. With fill the area down to the bottom is filled.
	 */
	D.series = function (ctx, rect, values, min, max, color, o) {
		o = o || {};
		var n = values ? values.length : 0;
		if (n === 0 || !(max > min)) { return; }
		var from = o.from === undefined ? 0 : o.from, to = o.to === undefined ? 1 : o.to;
		ctx.save();
		ctx.beginPath();
		ctx.rect(rect.x, rect.y, rect.w, rect.h);
		ctx.clip();
		ctx.beginPath();
		var first = true, lastX = 0;
		for (var i = 0; i < n; i++) {
			var v = values[i];
			if (v === null || v === undefined || isNaN(v)) { first = true; continue; }
			var x = rect.x + (from + (to - from) * (n === 1 ? 0.5 : i / (n - 1))) * rect.w;
			var y = rect.y + rect.h - (v - min) / (max - min) * rect.h;
			if (first) {
				if (o.fill) { ctx.moveTo(x, rect.y + rect.h); ctx.lineTo(x, y); } else { ctx.moveTo(x, y); }
				first = false;
			} else { ctx.lineTo(x, y); }
			lastX = x;
		}
		if (o.fill) {
			ctx.lineTo(lastX, rect.y + rect.h);
			ctx.closePath();
			ctx.globalAlpha = 0.35;
			ctx.fillStyle = color;
			ctx.fill();
			ctx.globalAlpha = 1;
		}
		ctx.strokeStyle = color || 'black';
		ctx.lineWidth = o.width || 1;
		ctx.stroke();
		ctx.restore();
	};

	/* Any CSS colour as [r, g, b, a] (0..255). */
	D.parseColor = function (css) {
		if (colorCache[css]) { return colorCache[css]; }
		if (!probe) { probe = document.createElement('canvas'); probe.width = probe.height = 1; }
		var c = probe.getContext('2d');
		c.clearRect(0, 0, 1, 1);
		c.fillStyle = '#000';
		c.fillStyle = css;
		c.fillRect(0, 0, 1, 1);
		var d = c.getImageData(0, 0, 1, 1).data;
		return (colorCache[css] = [d[0], d[1], d[2], d[3]]);
	};

	/* Colour at t (0..1) of a gradient given as ColorNode list [{position, color}]. */
	D.gradientAt = function (nodes, t) {
		if (!nodes || nodes.length === 0) {
			var g = Math.round(255 * Math.max(0, Math.min(1, t)));
			return [g, g, g, 255];
		}
		var s = nodes.slice().sort(function (a, b) { return a.position - b.position; });
		if (t <= s[0].position) { return D.parseColor(s[0].color); }
		for (var i = 1; i < s.length; i++) {
			if (t <= s[i].position) {
				var a = D.parseColor(s[i - 1].color), b = D.parseColor(s[i].color);
				var span = s[i].position - s[i - 1].position;
				var f = span > 0 ? (t - s[i - 1].position) / span : 1;
				return [0, 1, 2, 3].map(function (k) { return Math.round(a[k] + (b[k] - a[k]) * f); });
			}
		}
		return D.parseColor(s[s.length - 1].color);
	};

	/* n colours of the gradient as a flat RGBA array, for fast look-up. */
	D.gradientTable = function (nodes, n) {
		var tab = new Uint8ClampedArray(n * 4);
		for (var i = 0; i < n; i++) {
			var c = D.gradientAt(nodes, n === 1 ? 0 : i / (n - 1));
			tab.set(c, i * 4);
		}
		return tab;
	};

	/* Seconds as a short label: "1.25 s", or "m:ss" from one minute on. */
	D.timeLabel = function (sec, step) {
		if (Math.abs(sec) >= 60 && step >= 1) {
			var m = Math.floor(sec / 60), s = Math.round(sec - m * 60);
			return m + ':' + (s < 10 ? '0' : '') + s;
		}
		return D.fmt(sec, step) + ' s';
	};
})(window.SelsavelGraphs = window.SelsavelGraphs || {});
