/*
 * Adds audio to the cursor canvas: the play position of the pipe's audio player as a second
 * line (audioCursorColor), a click seeks the audio there, a play button, and an optional second
 * cursor the user can drag to read the time difference to the mouse cursor.
 */
(function (SG) {
	var C = SG.C, D = SG.draw;

	function AudioCursorCanvas(element, opts) {
		var self = this;
		SG.ZoomCursorCanvas.call(this, element, opts);
		this.onAudio = function (a) {
			if (self.playButton) { self.playButton.textContent = a.playing ? '\u275A\u275A' : '\u25B6'; }
			self.redraw();
		};
		this.onSecond = function () { self.redraw(); };
		this.pipe.on('audio', this.onAudio);
		this.pipe.on('second', this.onSecond);
		this.playButton = this.addButton('\u25B6', '', function () { SG.audio.toggle(self.pipe.id); });
		this.playButton.style.display = 'none';
	}

	SG.extend(SG.ZoomCursorCanvas, AudioCursorCanvas, {
		/* URL of the audio resource (or null) and the full duration in seconds. */
		setAudio: function (url, duration) {
			if (duration > 0) {
				this.pipe.state.duration = duration;
				this.xMax = duration;
			}
			SG.audio.setSource(this.pipe.id, url);
			this.playButton.style.display = url ? '' : 'none';
			this.redraw();
		},
		xLabel: function (v, step) { return D.timeLabel(v, step); },
		onClick: function (f, e) {
			SG.ZoomCursorCanvas.prototype.onClick.call(this, f, e);
			SG.audio.seek(this.pipe.id, f);
		},
		/* Shows or hides the second cursor; it starts at the mouse cursor or mid view. */
		toggleSecondCursor: function () {
			var s = this.pipe.state;
			s.second = (s.second === null || s.second === undefined)
				? (s.cursor !== null && s.cursor !== undefined ? s.cursor : (this.zoom[0] + this.zoom[1]) / 2) : null;
			this.pipe.emit('second', s.second, this);
		},
		mouseDown: function (e) {
			if (this.hitbox.hit(e.offsetX) === 'second') {
				this.movingSecond = true;
				e.preventDefault();
				return;
			}
			SG.ZoomCursorCanvas.prototype.mouseDown.call(this, e);
		},
		mouseMove: function (e) {
			if (this.movingSecond) {
				this.pipe.state.second = Math.max(0, Math.min(1, this.pxToFraction(e.offsetX)));
				this.pipe.emit('second', this.pipe.state.second, this);
				return;
			}
			SG.ZoomCursorCanvas.prototype.mouseMove.call(this, e);
			this.canvas.style.cursor = this.hitbox.hit(e.offsetX) === 'second' ? 'ew-resize' : 'crosshair';
		},
		mouseUp: function (e) {
			if (this.movingSecond) { this.movingSecond = false; return; }
			SG.ZoomCursorCanvas.prototype.mouseUp.call(this, e);
		},
		drawOverlay: function (ctx, r) {
			SG.ZoomCursorCanvas.prototype.drawOverlay.call(this, ctx, r);
			var s = this.pipe.state;
			if (s.audio !== null && s.audio !== undefined && SG.audio.hasSource(this.pipe.id)) {
				this.drawCursorLine(ctx, r, s.audio, this.params.audioCursorColor, null, 2);
			}
			if (s.second !== null && s.second !== undefined) {
				var label = null;
				if (s.cursor !== null && s.cursor !== undefined) {
					label = '\u0394 ' + D.timeLabel(Math.abs(s.cursor - s.second) * this.xMax, this.xTicks(r).step / 10);
				}
				var x = this.drawCursorLine(ctx, r, s.second, C.SECOND_CURSOR_COLOR, label, 2);
				if (x !== null) { this.hitbox.add('second', x); }
			}
		},
		destroy: function () {
			this.pipe.off('audio', this.onAudio);
			this.pipe.off('second', this.onSecond);
			SG.ZoomCursorCanvas.prototype.destroy.call(this);
		}
	});

	SG.AudioCursorCanvas = AudioCursorCanvas;
})(window.SelsavelGraphs = window.SelsavelGraphs || {});
