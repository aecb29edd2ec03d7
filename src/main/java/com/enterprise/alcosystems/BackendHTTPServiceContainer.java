package com.enterprise.alcosystems;

import android.app.Service;

/**
 * Base of the upload services, one per flavor. ALApp's service intent names the one in use.
 */
public abstract class BackendHTTPServiceContainer extends Service {
}
