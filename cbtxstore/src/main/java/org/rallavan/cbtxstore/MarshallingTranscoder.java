/*
 * Converts between domain objects and Couchbase document bytes, using the ziwsh marshallers over
 * Jackson streaming JSON. encode runs an ObjectMarshaller into a JsonFieldsMarshaller that writes
 * into a string buffer, then passes the JSON text to the raw JSON transcoder. decode reads the
 * bytes as UTF-8, accepts only a top-level JSON object, extracts its fields into a map and
 * unmarshals them through a list traverser. Both directions share the evaluation context and
 * broker supplied at construction.
 */
package org.rallavan.cbtxstore;

import com.couchbase.client.java.codec.RawJsonTranscoder;
import com.couchbase.client.java.codec.Transcoder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.rallavan.ziwsh.jvm.CollectingState;
import org.rallavan.ziwsh.jvm.JsonExtractor;
import org.rallavan.ziwsh.jvm.JsonFieldsMarshaller;
import org.rallavan.ziwsh.jvm.ListTraverser;
import org.rallavan.ziwsh.jvm.ObjectMarshaller;
import org.zinutils.exceptions.NotImplementedException;
import org.zinutils.exceptions.WrappedException;

public class MarshallingTranscoder implements Transcoder {
	public static final Logger logger = LoggerFactory.getLogger("cbtxstore");
	private static final RawJsonTranscoder raw = RawJsonTranscoder.INSTANCE;
	/**
	 * One factory per transcoder, reused for every parser and generator it creates.
	 */
	private final JsonFactory jf = new JsonFactory();
	private final EvalContext cx;
	private final ZiwshBroker broker;

	public MarshallingTranscoder(EvalContext cx, ZiwshBroker broker) {
		this.cx = cx;
		this.broker = broker;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T decode(Class<T> clazz, byte[] bytes, int flags) {
		try {
			String s = new String(bytes, Charset.forName("UTF-8"));
			logger.info("read " + s);
			JsonParser jp = jf.createParser(s);
			T ret;
			// Only a top-level object is decoded; arrays, scalars and other tokens reach the
			// default branch, whose exception is logged and wrapped below.
			switch (jp.nextToken()) {
			case START_OBJECT: {
				Map<String, Object> flds = JsonExtractor.readObject(jp);
				ListTraverser trav = new ListTraverser(cx, new CollectingState());
				JsonExtractor extractor = new JsonExtractor(broker.getClassLoader(), false);
				extractor.unmarshal(cx, trav, flds);
				// The traverser collects the unmarshalled results in order, so the first entry is
				// the decoded document; clazz is never consulted, so the cast is unchecked.
				ret = (T) trav.asList().get(0);
				break;
			}
			default: {
				throw new NotImplementedException("cannot handle reading json from couchbase: " + s);
			}
			}
			return ret;
		} catch (Exception ex) {
			logger.error("error", ex);
			throw WrappedException.wrap(ex);
		}
	}

	@Override
	public EncodedValue encode(Object obj) {
		try {
			StringWriter sw = new StringWriter();
			JsonGenerator gen = jf.createGenerator(sw);
			JsonFieldsMarshaller fm = new JsonFieldsMarshaller(gen, broker, new CollectingState());
			ObjectMarshaller om = new ObjectMarshaller(fm, true);
			om.marshal(cx, obj);
			// Closing the generator flushes its buffered output into sw, which must happen before
			// sw is read.
			gen.close();
			logger.info("Encoding " + obj + " as " + sw);
			// The text is already JSON, so the raw transcoder stores it unchanged.
			return raw.encode(sw.toString());
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}

}
