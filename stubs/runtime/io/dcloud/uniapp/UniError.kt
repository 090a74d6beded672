// Stand-in for the app runtime's error types (io.dcloud.uniapp), which no registry serves: an
// error that a promise's rejection can carry.
package io.dcloud.uniapp

interface IUniError {
    var errSubject: String
    var errCode: Number
    var errMsg: String
}

open class UniError : Exception(), IUniError {
    override var errSubject: String = ""
    override var errCode: Number = 0
    override var errMsg: String = ""
    override val message: String
        get() = errMsg
}
