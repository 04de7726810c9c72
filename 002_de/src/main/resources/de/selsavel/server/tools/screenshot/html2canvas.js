/*
 * Small stand-in for html2canvas, NOT the html2canvas library. It provides only what
 * screenshot-connector.js uses: html2canvas(element, {backgroundColor, scale}) returning a
 * Promise of a canvas. The element is painted plainly: background colours, borders, the pixels
 * of <canvas> and loaded <img> elements, and the text of text nodes in their computed font and
 * colour. Pseudo elements (icon fonts), shadows, gradients and transforms are not drawn.
 */
(function () {
	function transparent(c) {
		return !c || c === 'transparent' || /rgba\(\s*\d+,\s*\d+,\s*\d+,\s*0\s*\)/.test(c);
	}

	function drawBorders(ctx, cs, x, y, w, h) {
		[['Top', x, y, x + w, y], ['Bottom', x, y + h, x + w, y + h], ['Left', x, y, x, y + h], ['Right', x + w, y, x + w, y + h]].forEach(function (b) {
			var width = parseFloat(cs['border' + b[0] + 'Width']) || 0;
			if (width <= 0 || cs['border' + b[0] + 'Style'] === 'none' || transparent(cs['border' + b[0] + 'Color'])) { return; }
			ctx.strokeStyle = cs['border' + b[0] + 'Color'];
			ctx.lineWidth = width;
			ctx.beginPath(); ctx.moveTo(b[1], b[2]); ctx.lineTo(b[3], b[4]); ctx.stroke();
		});
	}

	function drawText(ctx, node, cs, origin) {
		var text = node.nodeValue;
		if (!text || !text.trim()) { return; }
		ctx.font = cs.fontStyle + ' ' + cs.fontWeight + ' ' + cs.fontSize + ' ' + cs.fontFamily;
		ctx.fillStyle = cs.color;
		ctx.textBaseline = 'middle';
		ctx.textAlign = 'left';
		var range = document.createRange();
		range.selectNodeContents(node);
		var rects = range.getClientRects();
		if (rects.length <= 1) {
			var r = rects[0] || range.getBoundingClientRect();
			ctx.fillText(text.trim(), r.left - origin.left, r.top - origin.top + r.height / 2);
			return;
		}
		// wrapped text: place each word where the browser laid it out
		var re = /\S+/g, m;
		while ((m = re.exec(text)) !== null) {
			range.setStart(node, m.index);
			range.setEnd(node, m.index + m[0].length);
			var wr = range.getBoundingClientRect();
			ctx.fillText(m[0], wr.left - origin.left, wr.top - origin.top + wr.height / 2);
		}
	}

	function paint(ctx, el, origin) {
		var cs = window.getComputedStyle(el);
		if (cs.display === 'none' || cs.visibility === 'hidden' || parseFloat(cs.opacity) === 0) { return; }
		var r = el.getBoundingClientRect();
		var x = r.left - origin.left, y = r.top - origin.top;
		if (!transparent(cs.backgroundColor)) {
			ctx.fillStyle = cs.backgroundColor;
			ctx.fillRect(x, y, r.width, r.height);
		}
		drawBorders(ctx, cs, x, y, r.width, r.height);
		var tag = el.tagName;
		if ((tag === 'CANVAS' || (tag === 'IMG' && el.complete && el.naturalWidth > 0)) && r.width > 0 && r.height > 0) {
			try { ctx.drawImage(el, x, y, r.width, r.height); } catch (e) { /* cross-origin image */ }
		}
		for (var c = el.firstChild; c; c = c.nextSibling) {
			if (c.nodeType === 3) { drawText(ctx, c, cs, origin); } else if (c.nodeType === 1) { paint(ctx, c, origin); }
		}
	}

	window.html2canvas = function (element, options) {
		options = options || {};
		return new Promise(function (resolve, reject) {
			try {
				var box = element.getBoundingClientRect();
				var scale = options.scale || window.devicePixelRatio || 1;
				var canvas = document.createElement('canvas');
				canvas.width = Math.max(1, Math.round(box.width * scale));
				canvas.height = Math.max(1, Math.round(box.height * scale));
				var ctx = canvas.getContext('2d');
				ctx.scale(scale, scale);
				ctx.fillStyle = options.backgroundColor || '#ffffff';
				ctx.fillRect(0, 0, box.width, box.height);
				paint(ctx, element, box);
				resolve(canvas);
			} catch (e) {
				reject(e);
			}
		});
	};
})();
