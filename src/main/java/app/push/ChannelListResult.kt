package app.push

import com.getcapacitor.JSArray

/**
 * Each subclass corresponds to a possible outcome of [PushManager.subscribedChannels].
 */
sealed class ChannelListResult {
    /**
     * Carries the subscribed channel names as a JSArray.
     */
    class ChannelListSuccess(val channels: JSArray) : ChannelListResult()
    class ChannelListError(val errorMessage: String) : ChannelListResult()
}
