// Script side of the plugin API. The global DalreTra object holds the Java methods of ZPAPI; this
// file adds what scripts use on top of them. It is verified with ZPAPI.js.sign before it runs.
(function (api) {
    // new DalreTra.Error(message, allowRetry, fatal): the error ZPAPI reads back (message,
    // allowRetry, fatal, stack, arguments).
    function ZPError(message, allowRetry, fatal) {
        this.message = message === undefined || message === null ? "" : String(message);
        this.allowRetry = !!allowRetry;
        this.fatal = !!fatal;
        this.stack = new Error(this.message).stack;
    }
    ZPError.prototype = Object.create(Error.prototype);
    ZPError.prototype.constructor = ZPError;
    ZPError.prototype.name = "DalreTra.Error";
    api.Error = ZPError;

    // The Java methods starting with an underscore return JSON text or null.
    function parse(json) {
        return json === undefined || json === null ? json : JSON.parse(json);
    }
    api.getPreferences = function () {
        return parse(api._getPreferences()) || {};
    };
    api.getCookies = function () {
        return parse(api._getCookies());
    };
    api.getCookie = function (name, options) {
        return parse(api._getCookie(name, options || {}));
    };
    api.getLastResponseHeaders = function () {
        return parse(api._getLastResponseHeaders());
    };
    api.getLastResponseParameters = function () {
        return parse(api._getLastResponseParameters());
    };

    // ZPAPI needs an options object.
    var retrieveCode = api.retrieveCode;
    api.retrieveCode = function (hint, image, options) {
        return retrieveCode(hint, image, options || {});
    };

    // Plugin data kept between runs: saveData() stores DalreTra.__data, restoreData() loads it.
    api.__data = {};
    api.getData = function (name, defaultValue) {
        return api.__data && name in api.__data ? api.__data[name] : defaultValue;
    };
    api.setData = function (name, value) {
        if (!api.__data)
            api.__data = {};
        api.__data[name] = value;
    };
})(DalreTra);
