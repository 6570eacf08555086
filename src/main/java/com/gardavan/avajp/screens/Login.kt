/*
 * Draws a sign-in screen with Compose and passes the typed credentials to the caller's callbacks.
 * Login keeps the email, password and error text in state holders and hands the same holders to
 * LoginFields and LoginButtons. LoginFields writes what the user types into those holders, and
 * LoginButtons reads them to validate before it calls onclickLogin or sets an error. While
 * loadingProgressBar is true, the fields are disabled and the buttons give way to a spinner.
 * VkButton opens a browser authorization URL that carries a code challenge and a fresh state value
 * kept in vkState.
 */
package com.gardavan.avajp.screens

import android.content.res.Configuration
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardavan.avajp.R
import com.gardavan.avajp.ui.theme.VkMainColor
import com.gardavan.avajp.utils.ErrorBox
import com.gardavan.avajp.utils.OtherUtil
import java.util.UUID

/**
 * The caller owns the sign-in work: onclickLogin gets the raw email and password, and
 * loadingResponse, when nonzero, is a string resource id for a message to show.
 */
@Composable
fun Login(
    modifier: Modifier = Modifier,
    loadingProgressBar: Boolean = false,
    loadingResponse: Int = 0,
    onclickLogin: (email: String, password: String) -> Unit,
    onRegistration: () -> Unit
) {
    // rememberSaveable keeps the typed values across rotation, which matters because rotating
    // switches between the two layouts below. errorText uses plain remember, so a rotation drops
    // it unless loadingResponse sets it again.
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable {mutableStateOf("")}
    val errorText = remember { mutableStateOf("") }
    val manager = LocalFocusManager.current
    val context = LocalContext.current
    // This writes state during composition, so every recomposition with a nonzero loadingResponse
    // sets errorText to that message. While loadingResponse stays nonzero, its message replaces an
    // empty-field message on the next recomposition.
    if(loadingResponse != 0){
        errorText.value = stringResource(loadingResponse)
    }

    val configuration = LocalConfiguration.current

    // Landscape places the fields and the buttons in two columns of equal weight. Every other
    // orientation value, including undefined, uses the stacked layout.
    when(configuration.orientation){
        Configuration.ORIENTATION_LANDSCAPE ->{
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Column(
                        modifier = modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        LoginFields(email, password, loadingProgressBar, manager)
                    }
                    Column(
                        modifier = modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        LoginButtons(context, email, password, errorText, loadingProgressBar, onclickLogin, onRegistration)
                    }
                }
                // The error box appears only when errorText has non-whitespace content, so setting
                // it to "" hides it.
                if (errorText.value.isNotBlank()) ErrorBox(text = errorText.value)
            }
        }
        else -> {
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .padding(top = 30.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                LoginFields(email, password, loadingProgressBar, manager)
                Spacer(modifier = Modifier.height(20.dp))
                LoginButtons(context, email, password, errorText, loadingProgressBar, onclickLogin, onRegistration)
                if (errorText.value.isNotBlank()) ErrorBox(text = errorText.value)
            }
        }
    }


}

/** The state sent with the VK sign-in last started, new on each attempt; MainActivity signs in only on a redirect that brings it back. */
var vkState: String? = null

@Composable
fun VkButton(){

    // The URL is rebuilt on each composition of VkButton, with a new random uuid each time. The
    // code challenge comes from OtherUtil.CODE_VERIFIER, and the state parameter is added only
    // when the button is clicked.
    val data = "https://id.vk.com/auth?response_type=code&code_challenge=" +
            OtherUtil.getCodeChallenge(OtherUtil.CODE_VERIFIER) +
            "&code_challenge_method=sha256&app_id=YOUR_VK_APP_ID&v=0.0.2&redirect_uri=vkYOUR_VK_APP_ID://vk.com&uuid=${UUID.randomUUID()}"

    val context = LocalContext.current
    // remember keeps the first Intent, but the click handler always calls setData before
    // startActivity. So the launched URI is always the current data plus its state, not the one
    // parsed here.
    val intent = remember{Intent(
        Intent.ACTION_VIEW,
        Uri.parse(data)
    )}

    Text(
        text = stringResource(id = R.string.text_or),
        color = MaterialTheme.colorScheme.secondary


    )
    Button(
        onClick = {
            vkState = UUID.randomUUID().toString()
            context.startActivity(intent.setData(Uri.parse("$data&state=$vkState")))
            OtherUtil.getCodeChallenge(OtherUtil.CODE_VERIFIER)

        },
        modifier = Modifier.width(200.dp),
        colors = ButtonDefaults.buttonColors(VkMainColor)

    ) {
        Text(text = stringResource(id = R.string.vk_auth))
    }
}


/**
 * The button only forwards the click; any checks belong to the onclick passed in, as in
 * LoginButtons.
 */
@Composable
fun ButtonLogin(onclick: () -> Unit){
    Button(
        onClick = onclick,
        modifier = Modifier.width(200.dp),
        shape = CircleShape
    ) {
        Text(text = stringResource(id = R.string.button_login))
    }
}



/**
 * Emits both fields into the caller's column. The keyboard's Next action on the email field moves
 * focus down to the password field, and Done on the password field clears focus.
 */
@Composable
fun LoginFields(
    email: MutableState<String>,
    password: MutableState<String>,
    loadingProgressBar: Boolean,
    focusManager: FocusManager
){
    // Disabling the field while loading keeps the credentials fixed while a request started from
    // them is running.
    EmailOutTextField(
        textValue = email.value,
        enabled = !loadingProgressBar,
        onValueChange = {email.value = it},
        onClickButton = {email.value = ""},
        onNext = {focusManager.moveFocus(FocusDirection.Down)}
    )
    Spacer(modifier = Modifier.height(15.dp))
    PasswordOutTextField(
        textValue = password.value,
        enabled = !loadingProgressBar,
        onValueChange = {password.value = it},
        onClickButton = {password.value = ""},
        onDone = {focusManager.clearFocus()}
    )
}

/**
 * Validates the shared state on click and reports failures through errorText, which Login reads to
 * show ErrorBox.
 */
@Composable
fun LoginButtons (
    context: Context,
    email: MutableState<String>,
    password: MutableState<String>,
    errorText: MutableState<String>,
    loadingProgressBar: Boolean,
    onclickLogin: (email: String, password: String) -> Unit,
    onRegistration: () -> Unit
) {

    // The whole button group is skipped while loading, and ProgressBarLoading below draws only in
    // that case, so the two never show together.
    if(!loadingProgressBar){
        ButtonLogin {
            // isNotBlank rejects empty and whitespace-only input, so "  " gives the error.
            // Accepted values go to onclickLogin unchanged, surrounding spaces included.
            if(email.value.isNotBlank() && password.value.isNotBlank()){
                // Clears any earlier empty-field message before the callback starts loading.
                errorText.value = ""
                onclickLogin(email.value,password.value)
            } else{
                Log.d("my", "sd")
                // The click lambda is not composable, so it cannot call stringResource; the string
                // is read through the Context instead.
                errorText.value = context.resources.getString(R.string.error_empty_field)
            }
        }
        ClickableText(
            text = AnnotatedString(stringResource(id = R.string.button_register)),
            modifier = Modifier.padding(top = 18.dp, bottom = 18.dp),
            style = TextStyle(
                color = MaterialTheme.colorScheme.primary,
                fontSize = 18.sp,
                textDecoration = TextDecoration.Underline
            ),
            onClick = {
                onRegistration()
            }
        )
        VkButton()
    }
    ProgressBarLoading(isLoading = loadingProgressBar)
}




/**
 * Stateless: the caller owns the text. The trailing close icon calls onClickButton, which
 * LoginFields uses to reset the value to "".
 */
@Composable
fun EmailOutTextField(
    textValue: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    onClickButton: () -> Unit,
    onNext: (KeyboardActionScope) -> Unit
) {
    OutlinedTextField(
        value = textValue,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp),
        enabled = enabled,
        label = { Text(text = "Email")},
        placeholder = { Text(text = "example@mail.com")},
        trailingIcon = {
            IconButton(
                onClick = onClickButton
            ) {
                Icon(painter = painterResource(id = R.drawable.ic_close), contentDescription = "clear_text")
            }
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Next
        ),
        keyboardActions = KeyboardActions(
            onNext = onNext
        ),
        shape = CircleShape
    )

}

/**
 * Same layout as the email field, but with a password keyboard and a Done action instead of Next.
 */
@Composable
fun PasswordOutTextField(
    textValue: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    onClickButton: () -> Unit,
    onDone: (KeyboardActionScope) -> Unit
){
    // This flag is local to the field and saved across rotation. It starts false, which selects
    // PasswordVisualTransformation, so the text is masked.
    val visibilityPassword = rememberSaveable { mutableStateOf(false)}
    OutlinedTextField(
        value = textValue,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp),
        enabled = enabled,
        label = { Text(text = "Password")},
        placeholder = { Text(text = "********")},
        trailingIcon = {
            IconButton(
                onClick = onClickButton
            ) {
                Icon(painter = painterResource(id = R.drawable.ic_close), contentDescription = "clear_text")
            }
        },
        visualTransformation =
        if(visibilityPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(
            onDone = onDone
        ),
        shape = CircleShape
    )
}

/**
 * Draws nothing when isLoading is false. Otherwise it shows a 60 dp spinner with a loading label,
 * 30 dp below the preceding content.
 */
@Composable
fun ProgressBarLoading(
    modifier: Modifier = Modifier,
    isLoading: Boolean = false) {
    if (isLoading){
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(top = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            CircularProgressIndicator(
                modifier = modifier.size(60.dp),
                strokeWidth = 5.dp,

            )

            Text(text = stringResource(id = R.string.text_loading))
        }
    }
}
