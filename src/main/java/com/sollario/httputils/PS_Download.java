package com.sollario.httputils;

/**
 * One resumable download: the edition it belongs to, the url fetched, the local file written and
 * the server's Last-Modified of that file (sent as If-Range when resuming).
 */
public class PS_Download {
    private String _editionGuid;
    private String _target;
    private String _filePath;
    private String _lastModified;

    /**
     * lastModified is the value a resume sends as If-Range.
     */
    public PS_Download(String editionGuid, String target, String filePath, String lastModified) {
        this._editionGuid = editionGuid;
        this._target = target;
        this._filePath = filePath;
        this._lastModified = lastModified;
    }

    public String get_editionGuid() {
        return _editionGuid;
    }

    public String get_target() {
        return _target;
    }

    public String get_filePath() {
        return _filePath;
    }

    public String get_lastModified() {
        return _lastModified;
    }

    /**
     * The stored value is sent as If-Range on resume, so it has to describe the bytes already
     * written to _filePath.
     */
    public void set_lastModified(String _lastModified) {
        this._lastModified = _lastModified;
    }
}
