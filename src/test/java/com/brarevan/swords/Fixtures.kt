package com.brarevan.swords

import android.app.Activity
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import com.brarevan.swords.core.store.SharedDefaults
import com.brarevan.swords.ime.SweetWordsIME
import com.brarevan.swords.stubs.AndroidKeyStoreStandIn
import com.brarevan.swords.stubs.WorkerStandIn
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController

/** The stores keep the preferences object of the first test's application, so each test empties it. */
fun clearDefaults() {
    SharedDefaults.shared.edit().clear().commit()
    SharedDefaults.standard.edit().clear().commit()
}

/** The host's stand-ins of stubs/: the device keystore, and the AI worker on a loopback port the app is pointed at. */
fun startWorkerStandIn(): WorkerStandIn {
    AndroidKeyStoreStandIn.install()
    return WorkerStandIn().start().also { System.setProperty("swords.worker.baseUrl", it.baseUrl) }
}

/** The keyboard service started on a text field of a host activity, as the system starts it; destroy [service] after. */
class KeyboardOnField(configure: EditText.() -> Unit = {}) {
    val field: EditText
    val service: ServiceController<SweetWordsIME>
    val ime: SweetWordsIME get() = service.get()

    init {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        field = EditText(host).apply(configure)
        host.setContentView(field)
        field.requestFocus()
        val editorInfo = EditorInfo()
        val connection = field.onCreateInputConnection(editorInfo)
        service = Robolectric.buildService(SweetWordsIME::class.java).create()
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(connection, editorInfo)
        ime.onStartInputView(editorInfo, false)
    }
}
