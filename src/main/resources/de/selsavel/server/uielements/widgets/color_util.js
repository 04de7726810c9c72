/* Colour helpers of the gauge: parse CSS colours, mix them, and read a split-point gradient. */
window.SelsavelColorUtil = (function () {
	var probe = null;

	/* Any CSS colour as [r, g, b]. */
	function parse(css) {
		var m = /^#([0-9a-f]{3}|[0-9a-f]{6})$/i.exec(String(css).trim());
		if (m) {
			var h = m[1].length === 3 ? m[1].replace(/(.)/g, '$1$1') : m[1];
			return [parseInt(h.substr(0, 2), 16), parseInt(h.substr(2, 2), 16), parseInt(h.substr(4, 2), 16)];
		}
		if (!probe) { probe = document.createElement('canvas'); probe.width = probe.height = 1; }
		var c = probe.getContext('2d');
		c.fillStyle = '#000';
		c.fillStyle = css;
		c.fillRect(0, 0, 1, 1);
		var d = c.getImageData(0, 0, 1, 1).data;
		return [d[0], d[1], d[2]];
	}

	function toCss(rgb) {
		return 'rgb(' + Math.round(rgb[0]) + ',' + Math.round(rgb[1]) + ',' + Math.round(rgb[2]) + ')';
	}

	function mix(a, b, t) {
		return [a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t];
	}

	/*
	 * Colour at t (0..1) of the gradient given by rising split points and their colours; below
	 * the first split the first colour, above the last the last one. Between two splits the
	 * colours are blended in `steps` steps; equal splits make a hard edge.
	 */
	function colorAt(splits, colors, steps, t) {
		if (!splits || !colors || splits.length === 0) { return 'rgb(0,128,0)'; }
		if (t <= splits[0]) { return toCss(parse(colors[0])); }
		for (var i = 1; i < splits.length; i++) {
			if (t < splits[i]) {
				var span = splits[i] - splits[i - 1];
				var f = span > 0 ? (t - splits[i - 1]) / span : 1;
				if (steps > 0) { f = Math.round(f * steps) / steps; }
				return toCss(mix(parse(colors[i - 1]), parse(colors[i]), f));
			}
		}
		return toCss(parse(colors[colors.length - 1]));
	}

	return { parse: parse, toCss: toCss, mix: mix, colorAt: colorAt };
})();
