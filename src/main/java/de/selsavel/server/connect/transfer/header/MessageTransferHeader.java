/*
 * Holds the id of a message and the id it replies to, both as nullable Longs, in a Serializable
 * form that subclasses extend.
 */
package de.selsavel.server.connect.transfer.header;

import java.io.Serializable;

public class MessageTransferHeader implements Serializable {

	private static final long serialVersionUID = -5509214189920797672L;
	private Long msgId;
	private Long replyId;

	public MessageTransferHeader() {

	}

	public MessageTransferHeader(Long msgId, Long replyId) {
		this.msgId = msgId;
		this.replyId = replyId;
	}

	public Long getMsgId() {
		return msgId;
	}

	public Long getReplyId() {
		return replyId;
	}

	/**
	 * Both ids are required; subclasses add their own fields to this check by calling it through
	 * super.
	 */
	public boolean requiredFieldsSet() {
		return msgId != null && replyId != null;
	}

}
