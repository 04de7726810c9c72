/*
 * Draws the gauge on a canvas: a 270 degree track, the arc from min to the value coloured by
 * the gradient (SelsavelColorUtil), the value with its description and sub description in the
 * middle, and min/max at the ends of the track.
 */
window.SelsavelGaugeRenderer = function (container) {
	var canvas = document.createElement('canvas');
	canvas.style.cssText = 'position:absolute;';
	container.style.position = container.style.position || 'relative';
	container.appendChild(canvas);
	var START = 0.75 * Math.PI, SWEEP = 1.5 * Math.PI;

	/* size given as number + unit ('pixel'/'PIXELS' or 'percentage'/'PERCENTAGE') of total */
	function extent(units, unit, total) {
		return /^pix/i.test(String(unit)) ? units : total * (units > 0 ? units : 100) / 100;
	}

	function text(ctx, s, x, y, size, color, bold) {
		ctx.font = (bold ? 'bold ' : '') + Math.max(8, Math.round(size)) + 'px sans-serif';
		ctx.fillStyle = color;
		ctx.textAlign = 'center';
		ctx.textBaseline = 'middle';
		ctx.fillText(s, x, y);
	}

	this.render = function (g) {
		var cw = container.clientWidth, ch = container.clientHeight;
		if (!(cw > 0 && ch > 0)) { return; }
		var w = Math.max(1, Math.floor(extent(g.gaugeWidth, g.gaugeWidthUnit, cw)));
		var h = Math.max(1, Math.floor(extent(g.gaugeHeight, g.gaugeHeightUnit, ch)));
		var ratio = window.devicePixelRatio || 1;
		canvas.width = Math.round(w * ratio); canvas.height = Math.round(h * ratio);
		canvas.style.width = w + 'px'; canvas.style.height = h + 'px';
		canvas.style.left = (g.centerHorizontal === false ? 0 : Math.max(0, (cw - w) / 2)) + 'px';
		canvas.style.top = (g.centerVertical === false ? 0 : Math.max(0, (ch - h) / 2)) + 'px';
		var ctx = canvas.getContext('2d');
		ctx.setTransform(ratio, 0, 0, ratio, 0, 0);
		ctx.clearRect(0, 0, w, h);

		// the drawing is 2r wide and about 1.95r high (arc top to the min/max labels)
		var r = Math.max(4, Math.min(w / 2 - 4, (h - 8) / 1.95));
		var cx = w / 2, cy = (h - 1.95 * r) / 2 + r;
		var thick = Math.max(2, r * Math.max(0.02, g.trackThickness || 0.1) * 2);
		var rr = r - thick / 2;
		var min = g.minValue, max = g.maxValue, span = max - min;
		var frac = span > 0 ? Math.max(0, Math.min(1, (g.value - min) / span)) : 0;

		ctx.lineWidth = thick;
		ctx.strokeStyle = '#e6e6e6';
		ctx.beginPath(); ctx.arc(cx, cy, rr, START, START + SWEEP); ctx.stroke();
		var n = Math.max(1, Math.ceil(frac * 90));
		for (var i = 0; i < n; i++) {
			var a0 = frac * i / n, a1 = frac * (i + 1) / n;
			ctx.strokeStyle = SelsavelColorUtil.colorAt(g.colorSplits, g.colorSplitValues, g.colorSplitSteps, (a0 + a1) / 2);
			ctx.beginPath();
			ctx.arc(cx, cy, rr, START + SWEEP * a0, START + SWEEP * a1 + (i < n - 1 ? 0.01 : 0));
			ctx.stroke();
		}

		var value = isFinite(g.value) ? Number(g.value).toFixed(g.valuePrecision || 0) : '\u2014';
		text(ctx, value, cx, cy - r * 0.05, r * 0.38, g.fontValueColor || '#000', true);
		if (g.valueDescription) { text(ctx, g.valueDescription, cx, cy + r * 0.3, r * 0.16, g.fontValueColor || '#000'); }
		if (g.valueSubDescription) { text(ctx, g.valueSubDescription, cx, cy + r * 0.5, r * 0.13, g.fontMinMaxColor || '#999'); }
		var mp = g.minmaxValuePrecision || 0, ly = cy + r * 0.85;
		text(ctx, Number(min).toFixed(mp), cx - r * 0.62, ly, r * 0.14, g.fontMinMaxColor || '#999');
		text(ctx, Number(max).toFixed(mp), cx + r * 0.62, ly, r * 0.14, g.fontMinMaxColor || '#999');
	};
};
