/*
 * One audio player per graph pipe. The graphs of a pipe hand it the URL of the "audioFile"
 * resource; clicks seek, the play button toggles, and the play position is sent to the pipe as
 * event 'audio' with {fraction, playing} so every graph draws its audio cursor.
 */
(function (SG) {
	var players = {};

	function duration(p) {
		var d = p.pipe.state.duration;
		return d > 0 ? d : (isFinite(p.el.duration) ? p.el.duration : 0);
	}

	function publish(p) {
		var d = duration(p);
		var f = d > 0 ? Math.min(1, p.el.currentTime / d) : 0;
		p.pipe.state.audio = f;
		p.pipe.emit('audio', { fraction: f, playing: !p.el.paused });
	}

	function loop(p) {
		publish(p);
		if (!p.el.paused) { window.requestAnimationFrame(function () { loop(p); }); }
	}

	function get(pipeId) {
		var p = players[pipeId];
		if (!p) {
			p = players[pipeId] = { el: new Audio(), url: null, pipe: SG.pipe(pipeId) };
			p.el.preload = 'metadata';
			p.el.addEventListener('play', function () { loop(p); });
			p.el.addEventListener('pause', function () { publish(p); });
			p.el.addEventListener('ended', function () { publish(p); });
		}
		return p;
	}

	SG.audio = {
		/* Sets the source; the same URL again keeps the position. */
		setSource: function (pipeId, url) {
			var p = get(pipeId);
			if (!url || p.url === url) { return; }
			p.el.pause();
			p.url = url;
			p.el.src = url;
			publish(p);
		},
		hasSource: function (pipeId) { return !!get(pipeId).url; },
		toggle: function (pipeId) {
			var p = get(pipeId);
			if (!p.url) { return; }
			if (p.el.paused) {
				var r = p.el.play();
				if (r && r.catch) { r.catch(function (e) { console.warn('audio could not play', e); }); }
			} else { p.el.pause(); }
		},
		/* Moves the play position to a fraction (0..1) of the full duration. */
		seek: function (pipeId, fraction) {
			var p = get(pipeId);
			var d = duration(p);
			if (!p.url || !(d > 0)) { return; }
			try { p.el.currentTime = Math.max(0, Math.min(1, fraction)) * d; } catch (e) { /* not loaded yet */ }
			publish(p);
		},
		isPlaying: function (pipeId) { return !get(pipeId).el.paused; }
	};
})(window.SelsavelGraphs = window.SelsavelGraphs || {});
