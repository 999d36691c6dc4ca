/*
 * Keeps main-frame navigation decisions with MainActivity.routeExternalMainFrame, and after each
 * page load injects scripts into the WebView. On https pages whose authority matches root, the
 * page gets the activity's bridge token and hooks that send contact picking, file picker type,
 * voice recording and web call events to window.EPTAndroid methods. Those hooks also define
 * callbacks the native side calls back with results. On every page, avatar styling, the push hook
 * (when the activity holds a push token) and a chat opener are injected. The client reads
 * webBridgeToken and webPushToken from the activity and clears pendingNotificationChatId once it
 * has been handed to a root page. Each injected script checks a window flag or element id first,
 * so a second injection into the same document does nothing.
 */
package ir.belvovia.messenger

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import org.json.JSONObject

class OpenWebAppInWebViewClient(
    private val root: Uri,
    private val activity: MainActivity
) : WebViewClient() {

    /**
     * This is the pre-API-24 path, where every navigation URL goes straight to the router with no
     * main-frame check. From API 24 the request overload below is called instead.
     */
    @Deprecated(message = "Deprecated by Android API 24")
    override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean {
        return MainActivity.routeExternalMainFrame(root, activity, Uri.parse(url))
    }

    /**
     * Subframe navigations return false, so the WebView loads them itself. Only main-frame
     * requests are routed, and a true result from routeExternalMainFrame stops the WebView from
     * loading that URL.
     */
    override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean =
        if (!r.isForMainFrame) {
            false
        } else {
            MainActivity.routeExternalMainFrame(root, activity, r.url)
        }

    /**
     * The root-only scripts run first, and then the scripts that run for any page. A page off the
     * root still gets the avatar style, the push hook and the chat opener script, but never the
     * bridge token or the pending chat id.
     */
    override fun onPageFinished(v: WebView, url: String) {
        super.onPageFinished(v, url)
        // A parse failure yields null, which makes onRoot false.
        val parsed = runCatching { Uri.parse(url) }.getOrNull()
        // Both conditions are needed. An authority that differs from root's only in letter case
        // still counts as on root, while the same host over plain http does not.
        val onRoot = parsed?.scheme == "https" && parsed.authority.equals(root.authority, ignoreCase = true)
        // The bridge token, the compat script and the native media script depend on onRoot, and
        // the pending chat id below also waits for it.
        if (onRoot) {
            // JSONObject.quote turns the token into a quoted, escaped string literal, so it enters
            // the script as a string value.
            val token = JSONObject.quote(activity.webBridgeToken)
            // The token is set on window before the ready event fires, so listeners can read it at
            // that point. The stored message style, or 'classic' when none is stored, is then
            // passed to the notification tone setter if the bridge exposes one.
            v.evaluateJavascript(
                "window.__EPT_BRIDGE_TOKEN=$token;" +
                    "window.dispatchEvent(new Event('EPTAndroidBridgeReady'));" +
                    "if(window.EPTAndroid?.setAndroidNotificationTone){" +
                    "window.EPTAndroid.setAndroidNotificationTone(" +
                    "window.__EPT_BRIDGE_TOKEN,localStorage.getItem('ept-message-style-v1')||'classic')}",
                null
            )
            v.evaluateJavascript("""
                    (function(){
                        if(window.__eptAndroidCompat)return;window.__eptAndroidCompat=true;
                        const status=t=>{const s=document.getElementById('contactsStatus');if(s)s.textContent=t};
                        const digits=s=>String(s||'').replace(/[۰-۹]/g,c=>String(c.charCodeAt(0)-1776)).replace(/[٠-٩]/g,c=>String(c.charCodeAt(0)-1632));
                        const phone=s=>{let n=digits(s).replace(/^tel:/i,'').replace(/(?:ext\.?|x)\s*\d+$/i,'').replace(/[^+\d]/g,'');if(n.startsWith('00'))n='+'+n.slice(2);else if(n.startsWith('0'))n='+98'+n.slice(1);else if(n.startsWith('98'))n='+'+n;else if(!n.startsWith('+')&&/^9\d{9}$/.test(n))n='+98'+n;return /^\+[1-9]\d{7,14}$/.test(n)?n:null};
                        document.addEventListener('click',function(e){
                            const singleContact=e.target.closest('#selectChatContact');
                            if(singleContact&&window.EPTAndroid?.pickSingleContact){e.preventDefault();e.stopImmediatePropagation();window.EPTAndroid.pickSingleContact();return}
                            const contact=e.target.closest('#pickPhoneContacts');
                            if(contact&&window.EPTAndroid){e.preventDefault();e.stopImmediatePropagation();status('برای دسترسی به مخاطبین، اجازهٔ Android را تأیید کن.');window.EPTAndroid.choosePhoneContacts();return}
                            const media=e.target.closest('[data-attach="image"],[data-attach="video"]');
                            if(media)window.__eptAndroidMediaKind=media.getAttribute('data-attach');
                        },true);
                        const inputClick=HTMLInputElement.prototype.click;
                        HTMLInputElement.prototype.click=function(){
                            if(this.type==='file'&&this.id==='file'&&window.__eptAndroidMediaKind){this.accept=window.__eptAndroidMediaKind==='video'?'video/*':'image/*';window.__eptAndroidMediaKind=null}
                            return inputClick.call(this)
                        };
                        window.EPTAndroidOnContacts=function(raw){
                            try{
                                const incoming=JSON.parse(raw), map=new Map();
                                for(const c of incoming){const p=phone(c.phone||c.tel);if(p&&!map.has(p))map.set(p,{name:String(c.name||p).trim().slice(0,100),phone:p,selected:false,registered:null})}
                                const items=[...map.values()].slice(0,300), key='ept-phone-contacts-v1';
                                if(typeof window.mergePhoneContacts==='function')window.mergePhoneContacts(items);
                                let stored=[];try{stored=JSON.parse(localStorage.getItem(key)||'[]')}catch{}
                                const merged=new Map(stored.filter(c=>c&&c.phone).map(c=>[c.phone,c]));
                                for(const c of items){const old=merged.get(c.phone);merged.set(c.phone,{...c,...old,name:c.name||old?.name||c.phone})}
                                localStorage.setItem(key,JSON.stringify([...merged.values()].slice(0,300)));
                                if(items.length&&typeof window.mergePhoneContacts!=='function'){
                                    status(items.length+' مخاطب آماده شد؛ فهرست بارگذاری می‌شود…');
                                    setTimeout(()=>location.reload(),250);return
                                }
                                status(items.length?items.length+' مخاطب وارد فهرست شد؛ برای نمایش، جست‌وجو را پاک کن.':'شمارهٔ قابل استفاده‌ای در دفترچهٔ تلفن پیدا نشد.');
                            }catch(e){status('خواندن یا نمایش مخاطبین گوشی انجام نشد.')}
                        };
                        window.EPTAndroidOnSingleContact=function(name,number){
                            const input=document.getElementById('contactPhone'),status=document.getElementById('newChatStatus');
                            if(!input)return;
                            input.value=String(number||'');input.dispatchEvent(new Event('input',{bubbles:true}));input.dispatchEvent(new Event('change',{bubbles:true}));
                            if(status)status.textContent=name?'مخاطب «'+String(name).slice(0,80)+'» انتخاب شد؛ برای شروع گفتگو دکمهٔ مربوط را بزنید.':'شمارهٔ این مخاطب پیدا نشد.';
                            input.focus();
                        };
                        ['callAudio','callVideo'].forEach(id=>{const b=document.getElementById(id);if(b){b.disabled=false;b.removeAttribute('disabled');b.title=id==='callAudio'?'تماس صوتی':'تماس تصویری'}})
                    })()""".trimIndent(), null)
            // Recording starts only when a chat is selected, and its id is pinned at start.
            // Release stops only a recording held on voiceHold, so recordStart's recording waits
            // for recordStop or recordCancel. It is ignored for a pointer other than the one in
            // __eptVoicePointer, when both are set. While the call modal is open, keepWebCall is
            // repeated on class changes and every 25 seconds. Closing the modal resets the speaker
            // and ends the call.
            v.evaluateJavascript("""
                    (function(){
                        if(window.__eptNativeMediaHook)return;window.__eptNativeMediaHook=true;
                        document.addEventListener('click',function(e){
                            if(e.target.closest('#storyFile,#storyAdd'))
                                window.EPTAndroid?.markStoryPicker(window.__EPT_BRIDGE_TOKEN);
                        },true);
                        const chat=()=>{try{return typeof selected!=='undefined'?selected:null}catch{return null}};
                        let held=false,heldChat='';
                        const resetVoice=()=>{held=false;heldChat='';document.getElementById('voiceHold')?.classList.remove('recording');const a=document.getElementById('recordStart'),b=document.getElementById('recordStop');if(a)a.classList.remove('hidden');if(b)b.classList.add('hidden')};
                        window.__EPTNativeVoiceDone=(ok,message)=>{resetVoice();document.getElementById('recordModal')?.classList.add('hidden');if(ok){try{loadChats();if(chat())loadMessages(true)}catch{location.reload()}}else if(message&&message!=='ضبط لغو شد'){try{toast(message)}catch{}}};
                        let speaker=false;
                        document.addEventListener('click',function(e){
                            const call=e.target.closest('#callAudio,#callVideo,#acceptCall');
                            if(call){const video=call.id==='callVideo'||(call.id==='acceptCall'&&document.getElementById('callDialog')?.dataset.mode==='video');window.EPTAndroid?.markWebCall(window.__EPT_BRIDGE_TOKEN,!!video);return}
                            if(e.target.closest('#toggleSpeaker')){e.preventDefault();e.stopImmediatePropagation();speaker=!speaker;setTimeout(()=>{window.EPTAndroid?.setWebCallSpeaker(window.__EPT_BRIDGE_TOKEN,speaker);const b=document.getElementById('toggleSpeaker');if(b){b.classList.toggle('is-active',speaker);b.setAttribute('aria-label',speaker?'تغییر خروجی به گوشی':'تغییر خروجی به بلندگو');const small=b.querySelector('small');if(small)small.textContent=speaker?'اسپیکر روشن':'گوشی کنار گوش'}},350);return}
                            if(e.target.closest('#hangup,#rejectCall'))setTimeout(()=>window.EPTAndroid?.endWebCall(window.__EPT_BRIDGE_TOKEN),300);
                        },true);
                        const callModal=()=>document.getElementById('callModal');
                        const syncCall=()=>{const m=callModal();if(!m)return;const open=!m.classList.contains('hidden');if(open){window.EPTAndroid?.keepWebCall(window.__EPT_BRIDGE_TOKEN)}else{speaker=false;window.EPTAndroid?.endWebCall(window.__EPT_BRIDGE_TOKEN)}};
                        const callObserver=new MutationObserver(syncCall);
                        const watchCall=()=>{const m=callModal();if(m)callObserver.observe(m,{attributes:true,attributeFilter:['class']});syncCall()};
                        watchCall();setInterval(syncCall,25000);
                        document.addEventListener('click',function(e){
                            if(e.target.closest('#recordStart')){e.preventDefault();e.stopImmediatePropagation();const s=chat();if(!s)return;held=true;heldChat=String(s.id);window.EPTAndroid.startNativeVoice(window.__EPT_BRIDGE_TOKEN,heldChat);document.getElementById('recordStart')?.classList.add('hidden');document.getElementById('recordStop')?.classList.remove('hidden');return}
                            if(e.target.closest('#recordStop')){e.preventDefault();e.stopImmediatePropagation();if(held)window.EPTAndroid.stopNativeVoice(window.__EPT_BRIDGE_TOKEN,heldChat);return}
                            if(e.target.closest('#recordCancel')){e.preventDefault();e.stopImmediatePropagation();held=false;window.EPTAndroid.cancelNativeVoice(window.__EPT_BRIDGE_TOKEN);return}
                        },true);
                        document.addEventListener('pointerdown',function(e){const b=e.target.closest('#voiceHold');if(!b)return;const s=chat();if(!s)return;e.preventDefault();e.stopImmediatePropagation();held=true;heldChat=String(s.id);b.classList.add('recording');window.EPTAndroid.startNativeVoice(window.__EPT_BRIDGE_TOKEN,heldChat)},true);
                        const finishHold=e=>{if(!held||!heldChat||!document.getElementById('voiceHold')?.classList.contains('recording'))return;if(e&&e.pointerId!==undefined&&window.__eptVoicePointer!==undefined&&e.pointerId!==window.__eptVoicePointer)return;e?.preventDefault?.();e?.stopImmediatePropagation?.();window.EPTAndroid.stopNativeVoice(window.__EPT_BRIDGE_TOKEN,heldChat)};
                        document.addEventListener('pointerup',finishHold,true);document.addEventListener('pointercancel',finishHold,true);
                    })()""".trimIndent(), null)
        }
        // This runs on every finished page. The style element's id doubles as the guard, so the
        // avatar rules are added once per document; they make avatar images fill their box and
        // clip them to a circle.
        v.evaluateJavascript("""
                    (function(){
                        if(document.getElementById('ept-r42-native-avatar-mask'))return;
                        const style=document.createElement('style');style.id='ept-r42-native-avatar-mask';
                        style.textContent='.avatar img,.story-avatar img,.peer-profile-avatar img,.incoming-banner-avatar img{display:block!important;width:100%!important;height:100%!important;max-width:100%!important;max-height:100%!important;object-fit:cover!important;object-position:50% 40%!important;border-radius:50%!important;clip-path:circle(49.8% at 50% 50%)}.story-ring{display:grid!important;place-items:center!important;box-sizing:border-box!important}.story-ring>.story-avatar{width:100%!important;height:100%!important;min-width:0!important;min-height:0!important;box-sizing:border-box!important;border-radius:50%!important;overflow:hidden!important}';
                        document.head.appendChild(style);
                    })()""".trimIndent(), null)
        // The push hook is installed for any finished page whenever the activity holds a push
        // token, with the root's authority passed in.
        val token = activity.webPushToken
        if (token != null) activity.installWebViewPushHook(v, root.authority ?: "", token)
        // The pending id waits for a page on the root, and is cleared before injection, so it is
        // delivered to one page load only.
        activity.pendingNotificationChatId?.takeIf { onRoot }?.let { openChatId ->
            activity.pendingNotificationChatId = null
            // The id is quoted as a string literal and stored in localStorage. It then stays there
            // across later loads until the opener script below finds its row.
            v.evaluateJavascript(
                "localStorage.setItem('ept_open_chat_after_login',${JSONObject.quote(openChatId)})",
                null
            )
        }
        // The opener clicks the .chatrow whose data-id equals the stored id, and only then removes
        // the key. If no such row exists yet, it watches DOM changes until one appears or 45
        // seconds pass. An id that never matches stays stored for the next page load.
        v.evaluateJavascript(
            """(function(){const key='ept_open_chat_after_login';const open=()=>{const id=localStorage.getItem(key);if(!id)return true;const row=[...document.querySelectorAll('.chatrow')].find(x=>x.dataset.id===id);if(row){localStorage.removeItem(key);row.click();return true}return false};if(open())return;const observer=new MutationObserver(()=>{if(open())observer.disconnect()});observer.observe(document.documentElement,{childList:true,subtree:true});setTimeout(()=>observer.disconnect(),45000)})()""",
            null
        )
    }
}
