/*
 * Loaded with MonitoringTrendWidget (a plain script, not a connector). TimeIntervalPanel marks
 * resolutions the chosen interval does not allow with the style option-<index>-disabled on the
 * resolution list box; this script disables those <option>s so they cannot be picked, and
 * enables them again when the style goes away.
 */
(function () {
	if (window.selsavelMonitoringTrend) { return; }
	window.selsavelMonitoringTrend = true;
	var pending = false;

	function apply() {
		pending = false;
		var boxes = document.querySelectorAll('.aggregation-resolution-select');
		Array.prototype.forEach.call(boxes, function (box) {
			var off = {}, re = /(?:^|\s)option-(\d+)-disabled(?=\s|$)/g, m;
			while ((m = re.exec(box.className)) !== null) { off[m[1]] = true; }
			Array.prototype.forEach.call(box.querySelectorAll('option'), function (o, i) {
				o.disabled = !!off[i];
			});
		});
	}

	function schedule() {
		if (!pending) { pending = true; window.requestAnimationFrame(apply); }
	}

	new MutationObserver(schedule).observe(document.body, { subtree: true, childList: true, attributes: true, attributeFilter: ['class'] });
	schedule();
})();
