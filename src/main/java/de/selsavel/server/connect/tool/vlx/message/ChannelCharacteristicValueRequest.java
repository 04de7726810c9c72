/*
 * Collects the kpi ids to request per channel and serializes them into a ControlMessage. Each
 * channel id maps to one entry holding a set of kpi ids. Repeated puts for a channel merge into
 * that entry, and getControlMessage turns all entries into a JSON array for the given command.
 */
package de.selsavel.server.connect.tool.vlx.message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import de.selsavel.connect.messages.ControlMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ChannelCharacteristicValueRequest   
{
	/**
	 * One channel's part of the request; with Gson's field naming it serializes as an object with
	 * "sensor" and "cv".
	 */
	private class ChannelCharacteristicValueRequestEntry
	{
		@SerializedName("sensor")
		private int channelId;
		private Set<Integer> cv;
		
		/**
		 * Null kpi ids are rejected before any field is set.
		 */
		public ChannelCharacteristicValueRequestEntry(int channelId, List<Integer> channelValues)
		{
			if(channelValues.contains(null))
			{
				throw new IllegalArgumentException("Cannot request kpi with id null");
			}
			
			this.channelId = channelId;
			// A set, so a kpi id requested twice for a channel is sent once.
			this.cv = new HashSet<>();
			
			addChannelValues(channelValues);
		}
		
		public void addChannelValues(List<Integer> channelValues)
		{
			this.cv.addAll(channelValues);
		}
		
		public int getChannelId() 
		{
			return channelId;
		}
		
		public Set<Integer> getChannelValues() 
		{
			return cv;
		}
		
		@Override
		public int hashCode() {
			// The kpi ids are sorted before hashing, so the result does not depend on the
			// HashSet's iteration order.
			return Objects.hash(channelId, Arrays.hashCode(cv.stream().sorted().toArray()));
		}
		
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof Integer)
			{
				return channelId == (int) obj;
			}
			
			return false;
		}
	}
	
	private Map<Integer, ChannelCharacteristicValueRequestEntry> channelsRequested;
	private Gson gson;
	
	public ChannelCharacteristicValueRequest()
	{
		this(new GsonBuilder().create());
	}
	
	public ChannelCharacteristicValueRequest(Gson gson)
	{
		this.gson = gson;
		this.channelsRequested = new HashMap<>();
	}
	
	/**
	 * A channel id seen again merges into its existing entry: putChannel(3, [1,2]) then
	 * putChannel(3, [2,5]) leaves channel 3 with {1,2,5}. Returns this so calls can be chained.
	 */
	public ChannelCharacteristicValueRequest putChannel(int channelId, List<Integer> kpiIds)
	{
		Objects.requireNonNull(kpiIds);
		
		if(channelsRequested.containsKey(channelId))
		{
			channelsRequested.get(channelId).addChannelValues(kpiIds);
		}
		else
		{
			channelsRequested.put(channelId, new ChannelCharacteristicValueRequestEntry(channelId, kpiIds));
		}
		
		return this;
	}
	
	/**
	 * The entries become a JSON array in HashMap iteration order, so array order is not tied to
	 * insertion order.
	 */
	public ControlMessage getControlMessage(String command)
	{
		return new ControlMessage(command, gson.toJsonTree(channelsRequested.values()));
	}
	
	public Gson getGsonInstance() {
		return gson;
	}
	
	/**
	 * A read-only view: later putChannel calls still show through it.
	 */
	public Map<Integer, ChannelCharacteristicValueRequestEntry> getChannelRequestEntries()
	{
		return Collections.unmodifiableMap(channelsRequested);
	}
	
	@Override
	public int hashCode() {
		// Entries are sorted by channel id first, so two requests with the same channels hash
		// alike however their maps iterate.
		return Objects.hash(Arrays.hashCode(channelsRequested.values().stream()
				.sorted((a,b) -> Integer.compare(a.channelId, b.channelId)).toArray()));
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ChannelCharacteristicValueRequest)
		{
			return hashCode() == ((ChannelCharacteristicValueRequest) obj).hashCode();
		}
		
		return false;
	}
}
