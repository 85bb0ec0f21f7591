/*
 * Abstract Android Service base that adds no members of its own.
 */
package app.download;

import android.app.Service;

public abstract class ServiceBase extends Service {
}
