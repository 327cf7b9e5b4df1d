/*
 * Runs the whole parent-facing interface in Compose over one MainViewModel. onCreate restyles
 * every Material 3 text style with a Cairo font family and hands the view model to App. On each
 * recomposition, App reads vm.screen to choose what to draw inside one scrolling column. It shows
 * the view model's loading, error and info state above that content and routes taps back into
 * view-model methods. Form keeps the answers, photos and recordings of one open assessment in
 * local state until its button passes them to vm.submit.
 */
package ma.akila.suivi

import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.*
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.*
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cairo = FontFamily(Font(R.font.cairo_regular), Font(R.font.cairo_extralight, FontWeight.ExtraLight),
            Font(R.font.cairo_light, FontWeight.Light), Font(R.font.cairo_semibold, FontWeight.SemiBold),
            Font(R.font.cairo_bold, FontWeight.Bold), Font(R.font.cairo_black, FontWeight.Black))
        // A local extension used only for the typography below; copy keeps each default style's
        // size, weight and spacing and swaps only the family.
        fun TextStyle.cairo() = copy(fontFamily = cairo)
        val typography = with(Typography()) {
            // The arguments are positional, so they must follow Typography's own parameter order,
            // from display to label, or a style would land in the wrong slot.
            Typography(displayLarge.cairo(), displayMedium.cairo(), displaySmall.cairo(), headlineLarge.cairo(),
                headlineMedium.cairo(), headlineSmall.cairo(), titleLarge.cairo(), titleMedium.cairo(), titleSmall.cairo(),
                bodyLarge.cairo(), bodyMedium.cairo(), bodySmall.cairo(), labelLarge.cairo(), labelMedium.cairo(), labelSmall.cairo())
        }
        setContent { MaterialTheme(typography = typography) { App(viewModel()) } }
    }
}

/** A card of lines; a line whose value is empty ("label: ") is left out. */
@Composable
private fun Item(vararg lines: String, onClick: () -> Unit = {}) = Card(onClick, Modifier.fillMaxWidth()) {
    // Empty strings are dropped as well, which is how a card hides a line the caller passes as "".
    Column(Modifier.padding(12.dp)) { lines.filter { it.isNotEmpty() && !it.endsWith(": ") }.forEach { Text(it) } }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun App(vm: MainViewModel) {
    val scope = rememberCoroutineScope()
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val s = vm.screen
    // Login and Students are the root screens. On every other screen, both the system back gesture
    // and the top-bar arrow call vm.back(). On the root screens, BackHandler is disabled and back
    // falls through to the activity.
    val canGoBack = s != Screen.Login && s != Screen.Students
    BackHandler(canGoBack) { vm.back() }
    ModalNavigationDrawer({
        ModalDrawerSheet {
            Text(vm.parentName, Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
            NavigationDrawerItem({ Text("أبنائي") }, s == Screen.Students, StudentsNavAction(scope, vm, drawer))
            NavigationDrawerItem({ Text("المهام") }, s == Screen.Tasks, TasksNavAction(scope, vm, drawer))
            // The badge appears only for a positive count: 2 unread updates shows "2", and 0 shows
            // no badge.
            NavigationDrawerItem({ Text("المستجدات") }, s == Screen.Updates, UpdatesNavAction(scope, vm, drawer),
                badge = { if (vm.unreadUpdates > 0) Badge { Text("${vm.unreadUpdates}") } })
            NavigationDrawerItem({ Text("تسجيل الخروج") }, false, LogoutAction(scope, vm, drawer))
        }
    }, drawerState = drawer, gesturesEnabled = vm.loggedIn) {
        Scaffold(topBar = {
            TopAppBar({ Text("متابعة التلميذ") }, navigationIcon = {
                if (canGoBack) IconButton(vm::back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع") }
            }, actions = {
                if (vm.loggedIn) IconButton({ scope.launch { drawer.open() } }) { Icon(Icons.Filled.Menu, "القائمة") }
            })
        }) { padding ->
            Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                // Everything sits in one vertically scrolling Column, so every list is composed in
                // full, not lazily. The status lines always stay above the current screen's
                // content.
                if (vm.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                vm.info?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                when (s) {
                    Screen.Login -> {
                        Image(painterResource(R.drawable.logo), "الشعار")
                        OutlinedTextField(vm.email, { vm.email = it }, label = { Text("البريد الإلكتروني") })
                        Button(vm::requestCode) { Text("أرسل رمز الدخول") }
                    }
                    Screen.Code -> {
                        // The typed code lives only while the Code branch is in the composition;
                        // leaving that screen and returning starts it empty.
                        var code by remember { mutableStateOf("") }
                        OutlinedTextField(code, { code = it }, label = { Text("رمز الدخول") })
                        Button({ vm.verify(code) }) { Text("دخول") }
                    }
                    Screen.Students -> vm.students.forEach {
                        Item(it.name, "القسم: ${it.group}", "المدرسة: ${it.school}", "الأستاذ(ة): ${it.teacher}",
                            "البرنامج: ${it.category}") { vm.openStudent(it) }
                    }
                    Screen.Tasks -> vm.students.forEach {
                        Item(it.name, "المهام المنجزة: ${it.completed}/${it.tasks}", "المهمة التالية: ${it.nextTask}",
                            "آخر أجل: ${it.taskDeadline}") { vm.openStudentTasks(it) }
                    }
                    Screen.Updates -> vm.updates.forEach {
                        // Unread updates get the "new" marker appended to their type; fields with
                        // an empty value, such as a missing location, drop out through Item's
                        // filter.
                        Item(if (it.read) it.type else "${it.type} • جديد", it.title, it.body, "الموعد: ${it.eventAt}",
                            "المكان: ${it.location}", "آخر أجل: ${it.dueAt}")
                    }
                    is Screen.Assessments -> vm.assessments.forEach {
                        Item(it.title, "ينتهي: ${it.end}", if (it.answered) "تمت الإجابة" else "لم تتم الإجابة بعد",
                            if (it.reviewed) "تمت المراجعة" else "", "ملاحظة الإدارة: ${it.adminNote}") { vm.openAssessment(s.student, it) }
                    }
                    is Screen.Form -> vm.form?.let { Form(vm, s, it) }
                }
            }
        }
    }
}

/**
 * Draws one assessment's questions and collects replies. Text and choice answers go into answers,
 * and photos and recordings go into media, both keyed by question id.
 */
@Composable
private fun Form(vm: MainViewModel, s: Screen.Form, f: FormData) {
    val context = LocalContext.current
    // Keyed on f, so opening another assessment starts with empty maps rather than carrying over
    // the previous assessment's replies.
    val answers = remember(f) { mutableStateMapOf<String, String>() }
    val media = remember(f) { mutableStateMapOf<String, Pair<String, File>>() }
    // The question that the camera or the microphone permission answers, and the recording under way.
    var asking by remember { mutableStateOf<Question?>(null) }
    var recording by remember { mutableStateOf<Pair<Question, MediaRecorder>?>(null) }
    // Each question gets one file in the cache directory: audio question q4 writes q4.m4a.
    // Retaking a photo or recording overwrites that same file.
    fun file(q: Question) = File(context.cacheDir, q.id + if (q.type == "image") ".jpg" else ".m4a")
    fun record(q: Question) {
        // MediaRecorder needs this order: source, format, encoder and output file are set before
        // prepare, and start comes last. The recorder is kept so the stop press can finish and
        // release it.
        recording = q to MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC); setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC); setOutputFile(file(q).path); prepare(); start()
        }
    }
    // Runs after the permission dialog. On refusal nothing starts; on consent, recording begins
    // for the question held in asking.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) asking?.let(::record) }
    // TakePicturePreview gives a small bitmap, or null when the user cancels, in which case media
    // is left unchanged.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        val q = asking
        if (bitmap != null && q != null) {
            file(q).outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            media[q.id] = "image" to file(q)
        }
    }
    Text(f.title, style = MaterialTheme.typography.titleLarge)
    Text("ينتهي: ${f.end}")
    f.questions.forEach { q ->
        Text(if (q.required) "${q.text} *" else q.text, fontWeight = FontWeight.Bold)
        when {
            // asking is set before the launch because the result callback has no other way to know
            // which question the photo is for.
            q.type == "image" -> Button({ asking = q; camera.launch(null) }) { Text(if (q.id in media) "أعد التصوير" else "التقط صورة") }
            q.type == "audio" -> Button({
                val r = recording
                if (r != null) {
                    // Any press while a recording runs stops that recording, even from another
                    // audio question's button. The file is stored under the question it was
                    // started for.
                    r.second.stop(); r.second.release(); recording = null; media[r.first.id] = "audio" to file(r.first)
                } else if (ContextCompat.checkSelfPermission(context, RECORD_AUDIO) == PERMISSION_GRANTED) record(q)
                else { asking = q; microphone.launch(RECORD_AUDIO) }
            }) { Text(if (recording?.first == q) "أوقف التسجيل" else if (q.id in media) "أعد التسجيل" else "سجّل صوتك") }
            // Each option gets its own radio row. The RadioButton's own click handler is null, so
            // a tap anywhere on the row goes through selectable and sets answers[q.id].
            q.options.isNotEmpty() -> q.options.forEach { option ->
                Row(Modifier.selectable(answers[q.id] == option) { answers[q.id] = option }) {
                    RadioButton(answers[q.id] == option, null); Text(option)
                }
            }
            else -> OutlinedTextField(answers[q.id].orEmpty(), { answers[q.id] = it }, Modifier.fillMaxWidth())
        }
    }
    Button({
        // A required question counts as answered when its text is not blank or it has a photo or
        // recording; a required image question with only a photo passes. Otherwise answers go out
        // as a JSON object, and media as a snapshot copy of the map.
        if (f.questions.any { it.required && answers[it.id].isNullOrBlank() && it.id !in media }) {
            vm.showError("أجب عن كل سؤال إلزامي (*) قبل الإرسال.")
        } else vm.submit(s.student, s.assessment, JSONObject(answers.toMap()), media.toMap())
    }) { Text("إرسال") }
}
