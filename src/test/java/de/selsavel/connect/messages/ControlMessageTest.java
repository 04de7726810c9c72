package de.selsavel.connect.messages;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class ControlMessageTest {

	private final Gson gson = new Gson();

	@Test
	void readsTheWireFormat() {
		ControlMessage msg = gson.fromJson(
				"{\"command\":\"config_version\",\"jsonParameter\":{\"version\":\"1.2\"},\"msgId\":7,\"replyId\":3,\"messageCounter\":1}",
				ControlMessage.class);
		assertThat(msg.getCommand()).isEqualTo("config_version");
		assertThat(msg.getMsgId()).isEqualTo(7);
		assertThat(msg.getReplyId()).isEqualTo(3);
		assertThat(msg.isWithParams()).isTrue();
		assertThat(msg.getJsonParameter().getAsJsonObject().get("version").getAsString()).isEqualTo("1.2");

		ControlMessage noParams = gson.fromJson("{\"command\":\"pong\",\"msgId\":8,\"replyId\":7}", ControlMessage.class);
		assertThat(noParams.isWithParams()).isFalse();
	}

	@Test
	void newMessagesGetUniqueIdsAndSurviveTheRoundTrip() {
		JsonObject param = new JsonObject();
		param.addProperty("chunkIndex", 2);
		ControlMessage first = new ControlMessage("get_chunk", param);
		ControlMessage second = new ControlMessage("hello");
		assertThat(second.getMsgId()).isNotEqualTo(first.getMsgId());

		JsonObject json = JsonParser.parseString(gson.toJson(first)).getAsJsonObject();
		assertThat(json.keySet()).contains("command", "jsonParameter", "msgId", "replyId");
		ControlMessage back = gson.fromJson(json, ControlMessage.class);
		assertThat(back.getMsgId()).isEqualTo(first.getMsgId());
		assertThat(back.getCommand()).isEqualTo("get_chunk");
		assertThat(back.getJsonParameter()).isEqualTo(param);
	}
}
