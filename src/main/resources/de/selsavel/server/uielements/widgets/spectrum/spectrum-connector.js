/*
 * Connector of SpectrumComponent. State: min, max (level range), strokeColor,
 * canvasGraphParams, axis limits. Wires CanvasRpc (see graph-connector.js); the component has no
 * server zoom, so zooming stays on the client.
 */
window.de_selsavel_server_uielements_widgets_spectrum_SpectrumComponent = function () {
	var SG = window.SelsavelGraphs;
	var connector = this;
	var graph = new SG.Spectrum(this.getElement(), { params: this.getState().canvasGraphParams });
	SG.connectGraph(this, graph, { serverZoom: false });

	this.onStateChange = function () {
		var s = connector.getState();
		graph.setParams(s.canvasGraphParams);
		graph.setRange(s.min, s.max, s.strokeColor);
		SG.applyAxisState(graph, s);
	};
};
