/*
 * An empty ProprietaryPayload: each constructor ignores its arguments, toRaw writes nothing to the
 * buffer and length reports zero bytes, so it contributes no proprietary content.
 */
package drivers.lorawan;

import drivers.lorawan.model.MacPayload;
import drivers.lorawan.model.MalformedPacketException;
import drivers.lorawan.model.ProprietaryPayload;

import java.nio.ByteBuffer;

public class NullProprietaryPayload implements ProprietaryPayload {

    public NullProprietaryPayload() {
    }
    
    /**
     * Accepts the parsing arguments without reading the buffer, so its position is left unchanged.
     */
    public NullProprietaryPayload(MacPayload _mac, ByteBuffer _raw) throws MalformedPacketException {
    }

    public NullProprietaryPayload(MacPayload _mac){
        
    }
    
    @Override
    public void toRaw(ByteBuffer _bb) throws MalformedPacketException {}
    @Override
    public int length() throws MalformedPacketException { return 0; }
}
