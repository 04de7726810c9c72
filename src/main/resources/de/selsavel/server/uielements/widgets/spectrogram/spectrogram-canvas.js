/*
 * Spectrogram graph: values[time][frequency] drawn as an image of colour cells (colour from the
 * ColorNode gradient, min..max dB), time on x, frequency (minFreq..maxFreq) on y, plus horizontal
 * lines at the relative heights of linesList. The column under the cursor (or the audio position)
 * is sent to the pipe as event 'spectrum' for the spectrum graph.
 */
(function (SG) {
	var D = SG.draw;

	function Spectrogram(element, opts) {
		var self = this;
		opts = opts || {};
		opts.kind = 'spectrogram';
		SG.GridCanvas.call(this, element, opts);
		this.data = null;
		this.dataWindow = [0, 1];
		this.image = document.createElement('canvas');
		this.onColumn = function () { self.publishColumn(); };
		this.pipe.on('cursor', this.onColumn);
		this.pipe.on('audio', this.onColumn);
	}

	SG.extend(SG.GridCanvas, Spectrogram, {
		/* d: {values, min, max, minFreq, maxFreq, colorList, linesList, frequencyTitle} */
		setData: function (d) {
			this.data = d;
			var v = d.values || [];
			var w = v.length, h = w ? (v[0] || []).length : 0;
			if (w && h) {
				this.image.width = w; this.image.height = h;
				var ctx = this.image.getContext('2d');
				var img = ctx.createImageData(w, h);
				var tab = D.gradientTable(d.colorList, 256);
				var span = d.max - d.min || 1;
				for (var x = 0; x < w; x++) {
					for (var y = 0; y < h; y++) {
						var t = Math.max(0, Math.min(255, Math.round((v[x][y] - d.min) / span * 255)));
						var o = ((h - 1 - y) * w + x) * 4;
						img.data[o] = tab[t * 4]; img.data[o + 1] = tab[t * 4 + 1]; img.data[o + 2] = tab[t * 4 + 2]; img.data[o + 3] = 255;
					}
				}
				ctx.putImageData(img, 0, 0);
			}
			this.redraw();
			this.publishColumn();
		},
		yRange: function (axisId) {
			var d = this.data;
			if (axisId !== SG.C.AXIS_Y_LEFT || !d || !(d.maxFreq > d.minFreq)) { return null; }
			return { min: d.minFreq, max: d.maxFreq, color: this.params.textColor, unit: d.frequencyTitle };
		},
		drawContent: function (ctx, r) {
			var d = this.data;
			if (!d || !d.values || !d.values.length) {
				D.text(ctx, '\u2014', r.x + r.w / 2, r.y + r.h / 2, { color: this.params.textColor, size: this.params.textSize, align: 'center', baseline: 'middle' });
				return;
			}
			var span = this.zoom[1] - this.zoom[0];
			var x0 = r.x + (this.dataWindow[0] - this.zoom[0]) / span * r.w;
			var x1 = r.x + (this.dataWindow[1] - this.zoom[0]) / span * r.w;
			ctx.save();
			ctx.beginPath();
			ctx.rect(r.x, r.y, r.w, r.h);
			ctx.clip();
			ctx.imageSmoothingEnabled = false;
			ctx.drawImage(this.image, x0, r.y, x1 - x0, r.h);
			ctx.restore();
			(d.linesList || []).forEach(function (rel) {
				var y = Math.round(r.y + r.h - rel * r.h) + 0.5;
				D.line(ctx, r.x, y, r.x + r.w, y, 'white', 1, [4, 3]);
			});
		},
		/* Sends the column at the cursor (else at the audio position) to the pipe, none without data. */
		publishColumn: function () {
			var d = this.data, s = this.pipe.state;
			var f = s.cursor !== null && s.cursor !== undefined ? s.cursor : s.audio;
			if (!d || !d.values || !d.values.length) { this.pipe.emit('spectrum', null, this); return; }
			if (f === null || f === undefined) { return; }
			var t = (f - this.dataWindow[0]) / (this.dataWindow[1] - this.dataWindow[0]);
			if (t < 0 || t > 1) { return; }
			var i = Math.min(d.values.length - 1, Math.floor(t * d.values.length));
			this.pipe.emit('spectrum', { values: d.values[i], min: d.min, max: d.max, minFreq: d.minFreq, maxFreq: d.maxFreq }, this);
		},
		destroy: function () {
			this.pipe.off('cursor', this.onColumn);
			this.pipe.off('audio', this.onColumn);
			SG.GridCanvas.prototype.destroy.call(this);
		}
	});

	SG.Spectrogram = Spectrogram;
})(window.SelsavelGraphs = window.SelsavelGraphs || {});
