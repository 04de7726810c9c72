/*
 * Connector of Screenshot (an invisible component). Client RPC ScreenshotRpc:
 * screenshotToClipboard(target) paints the element with the DOM id `target` (else the card the
 * component sits in) with html2canvas and writes the PNG to the clipboard, then calls the server
 * callback notifyUser(success); screenshotToDataURL(id, target) calls addScreenshot(id, dataUrl).
 */
window.de_selsavel_server_tools_screenshot_Screenshot = function () {
	var connector = this;
	var element = this.getElement();
	element.style.width = '0';
	element.style.height = '0';
	element.style.overflow = 'hidden';

	function targetElement(id) {
		var t = id ? document.getElementById(id) : null;
		return t || (element.closest && element.closest('.card')) || document.body;
	}

	function capture(id) {
		return window.html2canvas(targetElement(id), { backgroundColor: '#ffffff' });
	}

	function toBlob(canvas) {
		return new Promise(function (resolve, reject) {
			canvas.toBlob(function (b) { if (b) { resolve(b); } else { reject(new Error('no image')); } }, 'image/png');
		});
	}

	this.registerRpc({
		screenshotToClipboard: function (target) {
			capture(target).then(toBlob).then(function (blob) {
				if (!navigator.clipboard || !window.ClipboardItem) { throw new Error('clipboard not available'); }
				return navigator.clipboard.write([new window.ClipboardItem({ 'image/png': blob })]);
			}).then(function () {
				connector.notifyUser(true);
			}, function (e) {
				console.warn('screenshot to clipboard failed', e);
				connector.notifyUser(false);
			});
		},
		screenshotToDataURL: function (id, target) {
			capture(target).then(function (canvas) {
				connector.addScreenshot(id, canvas.toDataURL('image/png'));
			}, function (e) {
				console.warn('screenshot failed', e);
				connector.notifyUser(false);
			});
		}
	});
};
