/*
 * Lets the user add files to an attachment list from the camera, the photo picker or the document
 * picker, and remove them again. The caller owns the list: each change is reported through
 * onChange as files plus or minus some Uris, so nothing is kept here except the open menu and the
 * pending photo. A photo first gets a FileProvider Uri for a new cache file, which the camera app
 * writes. It is added only when the camera reports success. Each row shows the provider's display
 * name, or the Uri's last path segment when that cannot be read.
 */
package online.evdebex.app.ui.components

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import online.evdebex.app.R

/**
 * Attach button with a camera / gallery / file menu, and the chosen [files] by name, each with a
 * remove button. The icons are the shared lambdas of AttachmentPickerContent; the
 * menu labels are resolved first so no lambda here is capture-free.
 */
@Composable
fun AttachmentPicker(files: List<Uri>, onChange: (List<Uri>) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Whether the attach menu is open; each item closes it before launching its picker.
    var menu by remember { mutableStateOf(false) }
    // The photo's target survives recreation, as the camera app may outlive this activity.
    var photo by rememberSaveable { mutableStateOf<Uri?>(null) }
    // A cancelled or failed shot reports false, and files stays unchanged.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        photo?.takeIf { taken }?.let { onChange(files + it) }
    }
    // The picker returns null when nothing was chosen.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { onChange(files + it) }
    }
    // Several documents at once; an empty array means cancel, so onChange is not called.
    val documents = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) onChange(files + uris)
    }
    val cameraLabel = stringResource(R.string.attach_camera)
    val galleryLabel = stringResource(R.string.attach_gallery)
    val fileLabel = stringResource(R.string.attach_file)

    Column(modifier) {
        Box {
            IconButton(
                onClick = { menu = true },
                content = AttachmentPickerContent.attachIcon,
            )
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Each shot gets a new time-stamped file under cacheDir/attachments; photo is set
                // before launch so the result callback can find the Uri.
                DropdownMenuItem(text = { Text(cameraLabel) }, onClick = {
                    menu = false
                    // The camera writes into a cache file shared through the FileProvider.
                    val file = File(context.cacheDir, "attachments/photo-${System.currentTimeMillis()}.jpg")
                    file.parentFile?.mkdirs()
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                    photo = uri
                    camera.launch(uri)
                })
                DropdownMenuItem(text = { Text(galleryLabel) }, onClick = {
                    menu = false
                    gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                })
                DropdownMenuItem(text = { Text(fileLabel) }, onClick = {
                    menu = false
                    documents.launch(arrayOf("*/*"))
                })
            }
        }
        files.forEach { uri ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name is looked up through the content resolver on every recomposition of the
                // row.
                Text(
                    displayName(context, uri),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 12.dp).weight(1f, fill = false),
                )
                // List minus drops only the first equal Uri, so a file added twice leaves one row
                // after one tap.
                IconButton(
                    onClick = { onChange(files - uri) },
                    content = AttachmentPickerContent.removeIcon,
                )
            }
        }
    }
}

/** The file's display name from its provider, or the last path segment. */
private fun displayName(context: Context, uri: Uri): String =
    runCatching {
        // Only the display name column is requested, so it is column 0.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            // An empty cursor gives null and so falls back to the path segment; runCatching also
            // covers a query that throws.
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment.orEmpty()
