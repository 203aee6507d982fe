/*
 * Builds record binaries by hand in the layout RecordEventReader reads, then reads them back. It
 * reads at meta-only and full levels, and also through a view cast back to an event. It also
 * checks that a record whose flag byte is 2 makes the reader throw ReaderIgnoreException with the
 * record's trailing text at the end of its message.
 */
package com.navercorp.pinpoint.yittrace.record.result;

import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.thrift.dto.record.result.TRecordBinary;
import com.navercorp.pinpoint.yittrace.codec.CodecType;
import com.navercorp.pinpoint.yittrace.codec.ObjectCoder;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonCodecFactory;
import com.navercorp.pinpoint.yittrace.exception.ReaderIgnoreException;
import com.navercorp.pinpoint.yittrace.view.RecordEventView;
import com.navercorp.pinpoint.yittrace.view.RecordEventViewUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RecordEventReaderTest {

    /**
     * The layout is a leading int, a flag byte, the info length and the meta length, followed by
     * the info, meta and body bytes. The header is 13 bytes: 4 + 1 + 4 + 4.
     */
    private static TRecordBinary encode(RecordEvent event) throws Exception {
        ObjectCoder coder = new JacksonCodecFactory().createObjectCoder();
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        coder.encodeTo(event.getInfo(), info);
        byte[] meta = coder.encodeMeta(event.getMeta());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        coder.encodeBody(body, event.getBody());
        // Sized exactly, so array() has no trailing bytes. For example, 10 info, 20 meta and 30
        // body bytes give 73 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(13 + info.size() + meta.length + body.size());
        // ByteBuffer writes big-endian by default, so the lengths are stored high byte first.
        buffer.putInt(1).put((byte) 1).putInt(info.size()).putInt(meta.length);
        buffer.put(info.toByteArray()).put(meta).put(body.toByteArray());
        return new TRecordBinary().setData(buffer.array());
    }

    @Test
    public void readsAnEncodedEventAtEachLevel() throws Exception {
        RecordEvent event = new RecordEvent();
        event.setId(3);
        event.setNextSpanId(77L);
        // The meta carries typed API arguments and a return type, so the equality check below
        // covers all of them.
        event.setMeta(new RecordEventMeta().setDataType(RecordDataType.REDIS.getCode())
                .setApi("redis.clients.jedis.Jedis:get").setApplicationName("app")
                .setApiArgs(Arrays.asList(BaseData.create(String.class, "k1"), BaseData.create(Long.class, 5L)))
                .setReturnType(String.class.getName()));
        event.setResult(BaseData.create(String.class, "v1"));
        // A throwable is stored as data too, so the full read can check that it comes back with
        // its class and message.
        event.setThrowable(BaseData.create(IllegalStateException.class, new IllegalStateException("boom")));
        TRecordBinary binary = encode(event);

        // The meta-only level still restores id and nextSpanId from the info section but leaves
        // the body unread.
        RecordEvent metaOnly = RecordEventReader.readRecordEvent(CodecType.JACKSON, binary, ReadingLevel.META_ONLY_BASE_CAST);
        assertEquals(3, metaOnly.getId());
        assertEquals(Long.valueOf(77L), metaOnly.getNextSpanId());
        assertEquals(event.getMeta(), metaOnly.getMeta());
        assertNull(metaOnly.getBody());

        // The full level decodes the body, turning the result and throwable back into objects.
        RecordEvent all = RecordEventReader.readRecordEvent(CodecType.JACKSON, binary, ReadingLevel.ALL_BASE_CAST);
        assertEquals("v1", all.getResult().getData());
        Throwable throwable = (Throwable) all.getThrowable().getData();
        assertEquals(IllegalStateException.class, throwable.getClass());
        assertEquals("boom", throwable.getMessage());

        RecordEventView view = RecordEventReader.readToView(CodecType.JACKSON, binary);
        assertEquals(RecordDataType.REDIS, RecordEventViewUtils.getDataTypeEnum(view));
        // A view cast to an event must equal a direct read in both meta and result.
        RecordEvent cast = RecordEventReader.castToRecordEvent(CodecType.JACKSON, view, ReadingLevel.ALL_BASE_CAST);
        assertEquals(event.getMeta(), cast.getMeta());
        assertEquals("v1", cast.getResult().getData());
    }

    @Test
    public void failedRecordCarriesItsMessage() throws Exception {
        byte[] message = "too large".getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(13 + message.length);
        // With flag byte 2 and both lengths 0, the bytes after the 13-byte header are the message
        // the exception must end with.
        buffer.putInt(1).put((byte) 2).putInt(0).putInt(0).put(message);
        try {
            RecordEventReader.readRecordEvent(CodecType.JACKSON, new TRecordBinary().setData(buffer.array()), ReadingLevel.ALL_BASE_CAST);
            // Reached only if no exception was thrown.
            fail();
        } catch (ReaderIgnoreException e) {
            assertTrue(e.getMessage().endsWith("too large"));
        }
    }
}
