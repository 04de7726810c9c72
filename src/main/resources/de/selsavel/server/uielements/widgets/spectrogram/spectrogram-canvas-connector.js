/*
 * Connector of SpectrogramComponent. State: values[time][frequency], min, max (dB), minFreq,
 * maxFreq, duration, colorList (ColorNode), linesList, canvasGraphParams, durationTitle,
 * frequencyTitle, axis limits; resource "audioFile". Wires CanvasRpc and
 * ZoomServerRPC.serverZoom (see graph-connector.js).
 */
window.de_selsavel_server_uielements_widgets_spectrogram_SpectrogramComponent = function () {
	var SG = window.SelsavelGraphs;
	var connector = this;
	var graph = new SG.Spectrogram(this.getElement(), { params: this.getState().canvasGraphParams });
	SG.connectGraph(this, graph, { serverZoom: true });
	graph.addButton('\u27F2', '', function () { graph.resetZoom(); });
	graph.addButton('\u2016', '', function () { graph.toggleSecondCursor(); });

	this.onStateChange = function () {
		var s = connector.getState();
		graph.setParams(s.canvasGraphParams);
		graph.xTitle = s.durationTitle;
		var url = SG.resourceUrl(connector, 'audioFile');
		graph.setAudio(url, s.duration);
		SG.applyAxisState(graph, s);
		SG.takeDataWindow(graph, url + '|' + s.duration + '|' + s.minFreq + '|' + s.maxFreq);
		graph.setData({
			values: s.values, min: s.min, max: s.max, minFreq: s.minFreq, maxFreq: s.maxFreq,
			colorList: s.colorList, linesList: s.linesList, frequencyTitle: s.frequencyTitle
		});
	};
};
