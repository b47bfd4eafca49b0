package hu.dalvotra.android.lire.backend.rest;

import hu.dalvotra.android.lire.backend.rest.core.RestBase;

/**
 * Rest object which keeps no data between calls: no cookies are sent or stored.
 */
public class NonStatefullRest extends RestBase {

}
