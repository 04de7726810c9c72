/*
 * Connector of GaugeComponent. Draws the GaugeComponentState with SelsavelGaugeRenderer and
 * defines every function the server calls with callFunction: setValue, setMinMax, setMin,
 * setMax, setColorGradient (JSON {colorSplits, colorSplitValues, colorSplitSteps}),
 * setValueDescription, setValueSubDescription, setValuePrecision, setMinMaxPrecision,
 * setTrackThickness, setGaugeWidth/Height (units, 'pixel'|'percentage'), setCenterHorizontal,
 * setCenterVertical, setFontValueColor, setFontMinMaxColor.
 */
window.de_selsavel_server_uielements_widgets_GaugeComponent = function () {
	var connector = this;
	var element = this.getElement();
	var renderer = new window.SelsavelGaugeRenderer(element);
	var FIELDS = ['value', 'minValue', 'maxValue', 'valuePrecision', 'minmaxValuePrecision', 'valueDescription',
		'valueSubDescription', 'centerVertical', 'centerHorizontal', 'fontMinMaxColor', 'fontValueColor',
		'trackThickness', 'colorSplits', 'colorSplitValues', 'colorSplitSteps', 'gaugeWidth', 'gaugeHeight',
		'gaugeWidthUnit', 'gaugeHeightUnit'];
	var g = {};
	var pending = false;

	function draw() {
		if (pending) { return; }
		pending = true;
		window.requestAnimationFrame(function () { pending = false; renderer.render(g); });
	}
	function set(key) {
		return function (v) { g[key] = v; draw(); };
	}

	this.setValue = set('value');
	this.setMin = set('minValue');
	this.setMax = set('maxValue');
	this.setMinMax = function (min, max) { g.minValue = min; g.maxValue = max; draw(); };
	this.setColorGradient = function (json) {
		var o = typeof json === 'string' ? JSON.parse(json) : json;
		g.colorSplits = o.colorSplits;
		g.colorSplitValues = o.colorSplitValues;
		g.colorSplitSteps = o.colorSplitSteps;
		draw();
	};
	this.setValueDescription = set('valueDescription');
	this.setValueSubDescription = set('valueSubDescription');
	this.setValuePrecision = set('valuePrecision');
	this.setMinMaxPrecision = set('minmaxValuePrecision');
	this.setTrackThickness = set('trackThickness');
	this.setGaugeWidth = function (units, unit) { g.gaugeWidth = units; g.gaugeWidthUnit = unit; draw(); };
	this.setGaugeHeight = function (units, unit) { g.gaugeHeight = units; g.gaugeHeightUnit = unit; draw(); };
	this.setCenterHorizontal = set('centerHorizontal');
	this.setCenterVertical = set('centerVertical');
	this.setFontValueColor = set('fontValueColor');
	this.setFontMinMaxColor = set('fontMinMaxColor');

	this.onStateChange = function () {
		var s = connector.getState();
		FIELDS.forEach(function (k) { if (s[k] !== undefined) { g[k] = s[k]; } });
		draw();
	};
	this.addResizeListener(element, draw);
};
