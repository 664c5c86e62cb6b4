package com.sensetime.senseid.facepro.jniwrapper.library;

// Stand-in for the vendor's handle result (its library is not available): the handle, or null when
// none was created.
public class HandleResult {
    private final Long handle;

    public HandleResult(Long handle) {
        this.handle = handle;
    }

    public Long getHandle() {
        return handle;
    }
}
