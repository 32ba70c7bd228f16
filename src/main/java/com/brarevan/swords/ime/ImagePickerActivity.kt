package com.brarevan.swords.ime

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.brarevan.swords.core.ocr.ConversationImageOCR

class ImagePickerActivity : ComponentActivity() {
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            ConversationImageOCR.recognize(this, uri)
        } else {
            ConversationImageOCR.cancel()
        }
        // Runs after both a pick and a cancel, so the activity never outlives the picker.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launched straight from onCreate; the activity shows nothing of its own. A recreated
        // activity keeps waiting for the picker it launched, whose result the registry delivers.
        if (savedInstanceState == null) pickImage.launch("image/*")
    }
}
