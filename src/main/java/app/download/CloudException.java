/*
 * An IOException subtype that carries only a message.
 */
package app.download;

import java.io.IOException;

public final class CloudException extends IOException{
    public CloudException(String message){
        super(message);
    }
}
