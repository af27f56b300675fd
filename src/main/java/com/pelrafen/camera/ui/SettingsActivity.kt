/*
 * Builds a settings screen on MaterialSettings with network, video and other sections, added in
 * that order from onCreate. Each item shows a value read from App.prefs as its subtitle. Clicking
 * an item opens a MaterialDialog, and the callback writes the chosen value back to App.prefs and
 * refreshes the subtitle. Changes that matter to streaming either restart RtpService, switch its
 * mode or stop a running stream. The RTSP server URL is built from a local IPv4 address, found
 * through an Rx chain, and the stored port; it is shared through the serverUrl and myIpAddress
 * fields between updateIpAddr and the copy-on-click handler.
 */
package com.pelrafen.camera.ui

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.pelrafen.camera.BuildConfig
import com.pelrafen.camera.R
import com.pelrafen.camera.misc.C
import com.pelrafen.camera.misc.StreamingListener
import com.pelrafen.camera.misc.StringUtils
import com.kenumir.materialsettings.MaterialSettings
import com.kenumir.materialsettings.items.DividerItem
import com.kenumir.materialsettings.items.HeaderItem
import com.kenumir.materialsettings.items.SwitcherItem
import com.kenumir.materialsettings.items.TextItem
import com.kenumir.materialsettings.storage.PreferencesStorageInterface
import com.kenumir.materialsettings.storage.StorageInterface
import com.pedro.rtplibrary.rtmp.RtmpCamera2
import com.tbruyelle.rxpermissions3.RxPermissions
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Enumeration
import org.jetbrains.anko.clipboardManager
import timber.log.Timber

class SettingsActivity : MaterialSettings() {

    // network
    private var rtmpPushUrlItem: TextItem? = null
    private var rtspServerPortItem: TextItem? = null
    /**
     * Assigned after updateIpAddr is defined, and read there with a safe call, so an update made
     * before assignment changes nothing.
     */
    private var serverUrlItem: TextItem? = null

    // misc
    private var serverUrl = ""
    private var myIpAddress = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // init the title
        this.title = getString(R.string.title_activity_settings)
        // The up arrow this shows is handled in onOptionsItemSelected, which maps it to back
        // navigation.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDefaultDisplayHomeAsUpEnabled(true)

        // add views
        addNetworkSection()
        addVideoSection()
        addMiscSection()
    }

    private fun addMiscSection() {
        addItem(HeaderItem(this).setTitle("Other"))
        addItem(DividerItem(this))

        val aboutItem = TextItem(this, "about")
                .setTitle("About " + getString(R.string.app_name))

        aboutItem.setSubtitle("Version: " + BuildConfig.VERSION_NAME)
        addItem(aboutItem)
    }

    private fun addNetworkSection() {
        addItem(HeaderItem(this).setTitle("Network"))

        // Reads the preference on every call, so after the switch stores a new mode, calling it
        // again returns the description for that mode.
        fun subtitleId(): Int =
                if (App.prefs.rtspServerMode) { R.string.rtsp_server_mode_descryption }
                else { R.string.rtmp_streamer_mode_descryption }

        // The new mode is written to App.prefs before the subtitle refresh and before
        // RtpService.switchStreamingMode is called.
        addItem(SwitcherItem(this, "xx")
                .setTitle(getString(R.string.rtsp_server_mode))
                .setSubtitle(getString(subtitleId()))
                .setDefaultValue(App.prefs.rtspServerMode)
                .setOnCheckedChangeListener { item, b ->
                    App.prefs.rtspServerMode = b
                    item.updateSubTitle(getString(subtitleId()))
                    RtpService.switchStreamingMode()
                })

        // A new push URL is stored and the service is restarted by stopping and then starting it
        // with the same intent.
        rtmpPushUrlItem = addTextItem(R.string.rtmp_push_url, App.prefs.rtmpStreamerUrl) { item, inputText ->
            App.prefs.rtmpStreamerUrl = inputText
            item.updateSubTitle(inputText)
            val intent = Intent(this@SettingsActivity, RtpService::class.java)
            stopService(intent)
            startService(intent)
        }

        val updateIpAddr = {
            val clickToCopy = getString(R.string.click_to_copy)
            serverUrl = "rtsp://" + myIpAddress + ":" + App.prefs.rtspServerPort
            serverUrlItem?.updateSubTitle("$serverUrl: $clickToCopy")
        }

        // Shows a placeholder until updateIpAddr runs; a click copies whatever serverUrl holds at
        // that moment, which is empty before the first update.
        serverUrlItem = TextItem(this, "x")
                .setTitle(getString(R.string.server_url))
                .setSubtitle("empty")
                .setOnclick {
                    val clip = ClipData.newPlainText("", serverUrl)
                    clipboardManager.setPrimaryClip(clip)
                    Toast.makeText(this@SettingsActivity, getString(R.string.server_url_copied), Toast.LENGTH_SHORT).show()
                }
        // Input that does not parse as an Int, such as a number too large for Int, makes
        // toIntOrNull return null, so the lambda returns early and leaves the preference, the
        // subtitle and the URL unchanged.
        rtspServerPortItem = addNumberItem(R.string.rtsp_server_port, App.prefs.rtspServerPort) { item, inputText ->
            App.prefs.rtspServerPort = inputText.toIntOrNull() ?: return@addNumberItem
            item.updateSubTitle(inputText)
            updateIpAddr()
        }
        // Created earlier so the port callback can reference it, but added here so it is listed
        // below the port item.
        addItem(serverUrlItem as TextItem)

        // The boolean the permission request emits is not checked; map replaces it with the
        // address. A missing address becomes an empty string, because RxJava 3 does not allow null
        // items. observeOn delivers the result on the main thread before the fields and the
        // subtitle are touched.
        RxPermissions(this)
                .request(Manifest.permission.ACCESS_WIFI_STATE)
                .subscribeOn(Schedulers.io())
                .map { getIpAddress() ?: "" }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ addr ->
                    Timber.i("my ip addr: $addr")
                    myIpAddress = addr
                    updateIpAddr()
                }, { err ->
                    Timber.e(err, "error get ip address")
                })
    }

    private fun addVideoSection() {
        addItem(HeaderItem(this).setTitle("Video"))

        // Created here so its supported back and front resolutions can be queried to build the
        // lists.
        val camera = RtmpCamera2(this, false, StreamingListener())

        // The stored index refers to a position in this filtered list, and getOrElse in
        // addListItem turns an out-of-range index into an empty subtitle.
        val backResolutions =
                C.filterAcceptableResolutions(camera.resolutionsBack)
                        .map { "${it.width}x${it.height}" }
        val frontResolutions =
                C.filterAcceptableResolutions(camera.resolutionsFront)
                        .map { "${it.width}x${it.height}" }

        addListItem(backResolutions,
                R.string.resolution_back,
                App.prefs.resolution_back_index) { item, index ->
            App.prefs.resolution_back_index = index
            // If a stream is running when the resolution changes, it is stopped and a toast tells
            // the user.
            item.updateSubTitle(backResolutions[index])
            if (RtpService.isStreamingStarted) {
                Toast.makeText(this@SettingsActivity, R.string.stream_stopped, Toast.LENGTH_SHORT).show()
                RtpService.stopStream()
            }
        }
        addListItem(frontResolutions,
                R.string.resolution_front,
                App.prefs.resolution_front_index) { item, index ->
            App.prefs.resolution_front_index = index
            item.updateSubTitle(frontResolutions[index])
            if (RtpService.isStreamingStarted) {
                Toast.makeText(this@SettingsActivity, R.string.stream_stopped, Toast.LENGTH_SHORT).show()
                RtpService.stopStream()
            }
        }

        // Uses the same parse rule as the port: input that does not parse as an Int is ignored. A
        // valid value stops a running stream.
        addNumberItem(R.string.fps, App.prefs.fps) { item, inputText ->
            App.prefs.fps = inputText.toIntOrNull() ?: return@addNumberItem
            item.updateSubTitle(inputText)
            if (RtpService.isStreamingStarted) {
                Toast.makeText(this@SettingsActivity, R.string.stream_stopped, Toast.LENGTH_SHORT).show()
                RtpService.stopStream()
            }
        }

        val bitrates: IntArray = resources.getIntArray(R.array.bitrates)
        // The list entries follow the order of the bitrates array, so a chosen index maps straight
        // back to bitrates[index]. A stored bitrate that is not in the array gives -1, which selects
        // no entry.
        val currentBitrateIndex = bitrates.indexOf(App.prefs.bitrateBps)
        val bitratesStr = bitrates.map { bitrate -> StringUtils.formatBitrate(bitrate) }
        val bitrateItem = addListItem(bitratesStr,
                R.string.bitrate,
                currentBitrateIndex) { item, index ->
            App.prefs.bitrateBps = bitrates[index]
            item.updateSubTitle(StringUtils.formatBitrate(App.prefs.bitrateBps))
            if (RtpService.isStreamingStarted) {
                Toast.makeText(this@SettingsActivity, R.string.stream_stopped, Toast.LENGTH_SHORT).show()
                RtpService.stopStream()
            }
        }
        // Overwrites the initial subtitle, which is empty when currentBitrateIndex is -1, so the
        // stored bitrate is still shown even when it is not among the list entries.
        bitrateItem.updateSubTitle(StringUtils.formatBitrate(App.prefs.bitrateBps))
    }

    /**
     * The index is captured when the item is created. It sets the first subtitle and the dialog's
     * preselected entry, so later choices in the same screen do not move that preselection.
     */
    private fun addListItem(values: List<String>, itemNameStrId: Int, index: Int,
                            onInput: (item: TextItem, inputIndex: Int) -> Unit
    ): TextItem {
        val item = TextItem(this@SettingsActivity, "")
                .setTitle(getString(itemNameStrId))
                .setSubtitle(values.getOrElse(index) { "" })
                .setOnclick { item ->
                    MaterialDialog.Builder(this@SettingsActivity)
                            .items(values)
                            .itemsCallbackSingleChoice(index,
                                    { _: MaterialDialog, _: View?, which: Int, _: CharSequence? ->
                                        onInput(item, which)
                                        true // allow selection
                                    })
                            .positiveText(android.R.string.ok)
                            .onPositive { dialog, _ -> dialog.dismiss(); }
                            .show()
                }
        addItem(item)
        return item
    }

    /**
     * Walks the interfaces and their addresses in enumeration order and returns the first IPv4
     * address that is not loopback. It returns null when no such address exists or when a
     * SocketException is thrown.
     */
    private fun getIpAddress(): String? {
        try {
            val en: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf: NetworkInterface = en.nextElement()
                val enumIpAddr: Enumeration<InetAddress> = intf.inetAddresses
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress: InetAddress = enumIpAddr.nextElement()
                    if (!inetAddress.isLoopbackAddress) {
                        if (inetAddress is Inet4Address) {
                            return inetAddress.getHostAddress()
                        }
                    }
                }
            }
        } catch (ex: SocketException) {
            ex.printStackTrace()
        }
        return null
    }

    private fun addNumberItem(itemNameStrId: Int, prefValue: Int,
                              onInput: (item: TextItem, inputText: String) -> Unit
    ): TextItem {
        // prefValue is captured at creation, so the dialog is always prefilled with that value,
        // not with a later edit. The number input type only shapes the keyboard, and parsing is
        // left to onInput.
        val item = TextItem(this@SettingsActivity, "x")
                .setTitle(getString(itemNameStrId))
                .setSubtitle(prefValue.toString())
                .setOnclick { item ->
                    MaterialDialog.Builder(this@SettingsActivity)
                            .title(itemNameStrId)
                            .negativeText(android.R.string.cancel)
                            .inputType(InputType.TYPE_CLASS_NUMBER)
                            .onNegative { dialog, _ -> dialog.dismiss(); }
                            .input(getString(itemNameStrId), prefValue.toString()) { _, inputText ->
                                onInput(item, inputText.toString())
                            }
                            .show()
                }
        addItem(item)
        return item
    }

    private fun addTextItem(itemNameStrId: Int, prefValue: String,
                            onInput: (item: TextItem, inputText: String) -> Unit
    ): TextItem {
        // The same pattern as addNumberItem, but with a URI keyboard. The text is passed to
        // onInput unchanged, without any validation.
        val item = TextItem(this@SettingsActivity, "x")
                .setTitle(getString(itemNameStrId))
                .setSubtitle(prefValue)
                .setOnclick { item ->
                    MaterialDialog.Builder(this@SettingsActivity)
                            .title(itemNameStrId)
                            .negativeText(android.R.string.cancel)
                            .inputType(InputType.TYPE_TEXT_VARIATION_URI)
                            .onNegative { dialog, _ -> dialog.dismiss(); }
                            .input(getString(itemNameStrId), prefValue) { _, inputText ->
                                onInput(item, inputText.toString())
                            }
                            .show()
                }
        addItem(item)
        return item
    }

    override fun initStorageInterface(): StorageInterface {
        // The settings library keeps item values through this preferences-backed storage, separate
        // from App.prefs, which the callbacks write to.
        return PreferencesStorageInterface(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Handles the up arrow enabled in onCreate as a back press and consumes the event;
            // other items go to the superclass.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
