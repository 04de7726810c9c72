/*
 * Loads per-asset KPI limits from JSON with Gson. Each thread gets its own Gson instance, built
 * with an adapter that reads a RangeDefinition from a two-element JSON array whose entries may be
 * numbers or numeric strings, so ["1.5", 3] becomes {1.5, 3.0}. Writing a range through this
 * adapter throws.
 */
package de.selsavel.server.logic.kpi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.selsavel.tools.FileTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class KpiRangeSettings {

	private static ThreadLocal<Gson> gson = new ThreadLocal<Gson>() {
		@Override
		protected Gson initialValue() {
			return new GsonBuilder().registerTypeAdapter(KpiRange.RangeDefinition.class, new TypeAdapter<KpiRange.RangeDefinition>() {

				@Override
				public void write(JsonWriter out, KpiRange.RangeDefinition value)
						throws IOException {
					throw new UnsupportedOperationException();
				}

				@Override
				public KpiRange.RangeDefinition read(JsonReader in) throws IOException {
					in.beginArray();
					// endArray fails unless the array ends right after the second element, and a
					// non-numeric string makes parseDouble throw NumberFormatException.
					double[] vals = new double[2];
					JsonToken token = in.peek();
					if (token == JsonToken.STRING) {
						vals[0] = Double.parseDouble(in.nextString());
					} else {
						vals[0] = in.nextDouble();
					}
					token = in.peek();
					if (token == JsonToken.STRING) {
						vals[1] = Double.parseDouble(in.nextString());
					} else {
						vals[1] = in.nextDouble();
					}
					in.endArray();
					return new KpiRange.RangeDefinition(vals);
				}
			}).create();
		}
	};

	/**
	 * Stays empty unless the JSON provides assetLimits; the getter returns a read-only view of the
	 * list.
	 */
	private List<AssetRanges> assetLimits = Collections.emptyList();

	public List<AssetRanges> getAssetLimits() {
		return Collections.unmodifiableList(assetLimits);
	}

	public static Optional<KpiRangeSettings> load(InputStream istr) {
		return FileTools.loadJson(istr, gson.get(), KpiRangeSettings.class);
	}

}
