/*
 * Translates the head unit check's fixed English texts into Spanish, Russian or Arabic by looking
 * each one up in one of three static maps, picked from the language of the context's current
 * locale. The maps are built once in the static initializer, which finishes before tr can first
 * run, and tr only reads them. A text with no entry, or a locale whose language is not "es", "ru"
 * or "ar", comes back as the English string that was passed in. Callers can therefore pass every
 * message through tr without checking whether it has a translation; what they lose on a miss is
 * only the translation, never the message.
 */
package com.evvelin.xcertplay;

import android.content.Context;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * The head unit check's texts in Spanish, Russian and Arabic, keyed by the English text the check
 * writes; other languages show the English.
 */
public abstract class HeadUnitCheckText {
    /**
     * Arabic translations, used by tr when the locale language is "ar". Values keep names such as
     * CarPlay, FFmpeg, NEON, RFCOMM and usbfs in Latin script inside the right-to-left text. Where
     * an English key starts with a comma, the value starts with the Arabic comma instead.
     */
    public static final Map<String, String> ARABIC;
    /**
     * Russian translations, used by tr when the locale language is "ru". They hold the same
     * English keys as the Spanish and Arabic tables, so any text listed here is also listed there.
     */
    public static final Map<String, String> RUSSIAN;
    /**
     * Spanish translations, used by tr when the locale language is "es". A key missing from this
     * table but present in the others would show in English only for Spanish users, so new texts
     * need an entry in all three tables.
     */
    public static final Map<String, String> SPANISH;

    /** {@code english} in the language of {@code context}; the English itself when no table has it. */
    public static String tr(Context context, String english) {
        // Only the default branch leaves this unassigned, and that branch returns before the
        // lookup, so it always holds one of the three tables when get runs below.
        Map<String, String> table;
        // Only the language part of the locale is compared, so region variants such as es-MX and
        // es-ES both reach the Spanish table, and ru-UA reaches the Russian one. Locale reports
        // the language code in lowercase, which matches these case labels. A null context fails
        // here with an exception before any lookup.
        switch (context.getResources().getConfiguration().locale.getLanguage()) {
            // Spanish selection; the Spanish table is used for any region of Spanish.
            case "es": table = SPANISH; break;
            // Russian selection; the Russian table is used for any region of Russian.
            case "ru": table = RUSSIAN; break;
            // Arabic selection; the Arabic table is used for any Arabic region, and the
            // right-to-left layout of the returned text is left to whatever view shows it.
            case "ar": table = ARABIC; break;
            // Every other language skips the lookup entirely. For example, under a French or
            // German locale tr(context, "Back") returns "Back" unchanged.
            default: return english;
        }
        // The lookup needs an exact match on the whole string, including any leading space or
        // comma, a trailing ": " and the single "…" character. For example, under Russian "Back"
        // gives "Назад", but "back", "Back " or "Checking..." written with three dots find nothing
        // and fall through to the English.
        String translated = table.get(english);
        // A miss returns the English text rather than null, so a message that is not in the
        // selected table still shows. For example, a string already formatted as "FFmpeg software,
        // 4 cores" is not a key and comes back untranslated; only the pattern with "%d" is listed.
        return translated != null ? translated : english;
    }

    // Translation tables (es, ru, ar), keyed by the English text
    static {
        // The map is built from Kotlin pairs; with a repeated key the last pair's value would win.
        // Keys that are fragments, such as " (2.4 GHz only, may stutter)" or ", may not be
        // smooth", keep their leading space or comma, and so do their values, so a translated
        // fragment can stand wherever the English one would. "FFmpeg software, %d cores" keeps
        // exactly one "%d" in every table, so a format call made with the translated pattern still
        // takes the same single integer argument.
        SPANISH = MapsKt.mapOf(
                new Pair<>("Wireless CarPlay", "CarPlay inalámbrico"),
                new Pair<>("Wired CarPlay", "CarPlay con cable"),
                new Pair<>("Video decoding", "Decodificación de vídeo"),
                new Pair<>("No: Android has no usable Bluetooth (the head unit's Bluetooth is probably a separate hands-free module). Plug in an external Bluetooth receiver, or use wired CarPlay", "No: Android no tiene un Bluetooth utilizable (el Bluetooth de la unidad principal probablemente es un módulo manos libres aparte). Conecta un receptor Bluetooth externo o usa CarPlay con cable"),
                new Pair<>("No: this unit's Bluetooth is a vendor implementation that Android cannot use. Plug in an external Bluetooth receiver, or use wired CarPlay with a USB cable", "No: el Bluetooth de esta unidad es una implementación del fabricante que Android no puede usar. Conecta un receptor Bluetooth externo o usa CarPlay con un cable USB"),
                new Pair<>("Unknown: turn Bluetooth on and check again", "Por confirmar: activa el Bluetooth y vuelve a comprobar"),
                new Pair<>("No: apps cannot open a Bluetooth RFCOMM socket", "No: las apps no pueden abrir un socket Bluetooth RFCOMM"),
                new Pair<>("No: no Wi-Fi hotspot and no Wi-Fi Direct", "No: no hay punto de acceso Wi‑Fi ni Wi‑Fi Direct"),
                new Pair<>("Yes, connection setups: ", "Sí, formas de conexión: "),
                new Pair<>(" (2.4 GHz only, may stutter)", " (solo 2,4 GHz, puede entrecortarse)"),
                new Pair<>("A system hotspot", "A punto de acceso del sistema"),
                new Pair<>("B local hotspot", "B punto de acceso local"),
                new Pair<>("No: no USB host port", "No: no hay puerto USB host"),
                new Pair<>("Unknown: no USB host feature but usbfs exists; try plugging in the iPhone", "Por confirmar: el sistema no declara USB host, pero existe usbfs; prueba a conectar el iPhone"),
                new Pair<>("Yes", "Sí"),
                new Pair<>(" (Android 4.x asks for VPN consent once after every full reboot)", " (Android 4.x pide una vez el permiso de VPN tras cada reinicio completo)"),
                new Pair<>("FFmpeg software, %d cores", "FFmpeg por software, %d núcleos"),
                new Pair<>(", no NEON, likely too slow", ", sin NEON, probablemente demasiado lento"),
                new Pair<>(", may not be smooth", ", puede no ser fluido"),
                new Pair<>("Hardware H.264: ", "H.264 por hardware: "),
                new Pair<>("Software H.264 decoder only; may stutter", "Solo decodificador H.264 por software; puede entrecortarse"),
                new Pair<>("No H.264 decoder", "No hay decodificador H.264"),
                new Pair<>("head unit ADB (root)", "ADB de la unidad principal (root)"),
                new Pair<>("head unit ADB + su", "ADB de la unidad principal + su"),
                new Pair<>("head unit ADB (system service)", "ADB de la unidad principal (servicio del sistema)"),
                new Pair<>("System", "Sistema"),
                new Pair<>("Bluetooth", "Bluetooth"),
                new Pair<>("IPv6 (optional method, not used by default)", "IPv6 (método opcional, no usado por defecto)"),
                new Pair<>("Root and privileges", "Root y privilegios"),
                new Pair<>("USB and wired", "USB y con cable"),
                new Pair<>("Media", "Multimedia"),
                new Pair<>("Display", "Pantalla"),
                new Pair<>("Head unit check", "Comprobación de la unidad principal"),
                new Pair<>("Check again", "Comprobar de nuevo"),
                new Pair<>("Back", "Atrás"),
                new Pair<>("Getting ready…", "Preparando…"),
                new Pair<>("Allow QiPlay to modify system settings so it can turn the hotspot on; the check continues when you return", "Permite que QiPlay modifique los ajustes del sistema para poder activar el punto de acceso; la comprobación continúa al volver"),
                new Pair<>("Checking…", "Comprobando…"),
                new Pair<>("Turning Bluetooth on…", "Activando el Bluetooth…"),
                new Pair<>("Bluetooth did not turn on", "El Bluetooth no se activó"),
                new Pair<>("Turning Wi-Fi on…", "Activando el Wi‑Fi…"),
                new Pair<>("Wi-Fi did not turn on", "El Wi‑Fi no se activó"),
                new Pair<>("This head unit has no Wi-Fi, so Wi-Fi and the hotspot are not switched on (wireless CarPlay needs Wi-Fi)", "Esta unidad principal no tiene Wi‑Fi, así que no se activan el Wi‑Fi ni el punto de acceso (CarPlay inalámbrico necesita Wi‑Fi)"),
                new Pair<>("Turning the hotspot on…", "Activando el punto de acceso…"),
                new Pair<>("hotspot", "punto de acceso"),
                new Pair<>("The hotspot stayed off: no permission to modify system settings", "El punto de acceso siguió apagado: falta el permiso para modificar los ajustes del sistema"),
                new Pair<>("The hotspot did not turn on (refused or timed out; MIUI and similar also need the Turn on Wi-Fi permission)", "El punto de acceso no se activó (rechazado o tiempo agotado; MIUI y similares también necesitan el permiso «Activar Wi‑Fi»)"),
                new Pair<>("Switched on for the check: ", "Activado para la comprobación: "),
                new Pair<>("Report saved: ", "Informe guardado: ")
        );
        // Russian keys mirror the Spanish table entry for entry and in the same order, so the two
        // lists can be compared side by side when one changes. The "%d" sits in a different place
        // ("ядер: %d"), which is fine because it is the only placeholder. The labels "A" and "B"
        // at the start of the two hotspot entries stay as Latin letters in every language.
        // "Bluetooth" maps to itself here, which behaves the same as a missing entry.
        RUSSIAN = MapsKt.mapOf(
                new Pair<>("Wireless CarPlay", "Беспроводной CarPlay"),
                new Pair<>("Wired CarPlay", "CarPlay по кабелю"),
                new Pair<>("Video decoding", "Декодирование видео"),
                new Pair<>("No: Android has no usable Bluetooth (the head unit's Bluetooth is probably a separate hands-free module). Plug in an external Bluetooth receiver, or use wired CarPlay", "Нет: в Android нет доступного Bluetooth (Bluetooth магнитолы, вероятно, отдельный модуль громкой связи). Подключите внешний Bluetooth-приёмник или используйте CarPlay по кабелю"),
                new Pair<>("No: this unit's Bluetooth is a vendor implementation that Android cannot use. Plug in an external Bluetooth receiver, or use wired CarPlay with a USB cable", "Нет: Bluetooth этой магнитолы — реализация производителя, которой Android не может пользоваться. Подключите внешний Bluetooth-приёмник или используйте CarPlay по кабелю USB"),
                new Pair<>("Unknown: turn Bluetooth on and check again", "Не определено: включите Bluetooth и проверьте снова"),
                new Pair<>("No: apps cannot open a Bluetooth RFCOMM socket", "Нет: приложения не могут открыть Bluetooth-сокет RFCOMM"),
                new Pair<>("No: no Wi-Fi hotspot and no Wi-Fi Direct", "Нет: нет ни точки доступа Wi‑Fi, ни Wi‑Fi Direct"),
                new Pair<>("Yes, connection setups: ", "Да, способы подключения: "),
                new Pair<>(" (2.4 GHz only, may stutter)", " (только 2,4 ГГц, возможны рывки)"),
                new Pair<>("A system hotspot", "A системная точка доступа"),
                new Pair<>("B local hotspot", "B локальная точка доступа"),
                new Pair<>("No: no USB host port", "Нет: нет порта USB-хоста"),
                new Pair<>("Unknown: no USB host feature but usbfs exists; try plugging in the iPhone", "Не определено: система не заявляет USB-хост, но usbfs есть; попробуйте подключить iPhone"),
                new Pair<>("Yes", "Да"),
                new Pair<>(" (Android 4.x asks for VPN consent once after every full reboot)", " (Android 4.x один раз просит разрешение VPN после каждой полной перезагрузки)"),
                new Pair<>("FFmpeg software, %d cores", "Программный FFmpeg, ядер: %d"),
                new Pair<>(", no NEON, likely too slow", ", без NEON, скорее всего слишком медленно"),
                new Pair<>(", may not be smooth", ", изображение может быть не плавным"),
                new Pair<>("Hardware H.264: ", "Аппаратный H.264: "),
                new Pair<>("Software H.264 decoder only; may stutter", "Только программный декодер H.264; возможны рывки"),
                new Pair<>("No H.264 decoder", "Нет декодера H.264"),
                new Pair<>("head unit ADB (root)", "ADB магнитолы (root)"),
                new Pair<>("head unit ADB + su", "ADB магнитолы + su"),
                new Pair<>("head unit ADB (system service)", "ADB магнитолы (системная служба)"),
                new Pair<>("System", "Система"),
                new Pair<>("Bluetooth", "Bluetooth"),
                new Pair<>("IPv6 (optional method, not used by default)", "IPv6 (необязательный способ, по умолчанию не используется)"),
                new Pair<>("Root and privileges", "Root и привилегии"),
                new Pair<>("USB and wired", "USB и кабель"),
                new Pair<>("Media", "Медиа"),
                new Pair<>("Display", "Экран"),
                new Pair<>("Head unit check", "Проверка магнитолы"),
                new Pair<>("Check again", "Проверить снова"),
                new Pair<>("Back", "Назад"),
                new Pair<>("Getting ready…", "Подготовка…"),
                new Pair<>("Allow QiPlay to modify system settings so it can turn the hotspot on; the check continues when you return", "Разрешите QiPlay изменять системные настройки, чтобы включить точку доступа; проверка продолжится, когда вы вернётесь"),
                new Pair<>("Checking…", "Проверка…"),
                new Pair<>("Turning Bluetooth on…", "Включение Bluetooth…"),
                new Pair<>("Bluetooth did not turn on", "Bluetooth не включился"),
                new Pair<>("Turning Wi-Fi on…", "Включение Wi‑Fi…"),
                new Pair<>("Wi-Fi did not turn on", "Wi‑Fi не включился"),
                new Pair<>("This head unit has no Wi-Fi, so Wi-Fi and the hotspot are not switched on (wireless CarPlay needs Wi-Fi)", "В этом головном устройстве нет Wi‑Fi, поэтому Wi‑Fi и точка доступа не включаются (беспроводному CarPlay нужен Wi‑Fi)"),
                new Pair<>("Turning the hotspot on…", "Включение точки доступа…"),
                new Pair<>("hotspot", "точка доступа"),
                new Pair<>("The hotspot stayed off: no permission to modify system settings", "Точка доступа не включилась: нет разрешения на изменение системных настроек"),
                new Pair<>("The hotspot did not turn on (refused or timed out; MIUI and similar also need the Turn on Wi-Fi permission)", "Точка доступа не включилась (отказ или тайм-аут; MIUI и подобным системам также нужно разрешение «Включение Wi‑Fi»)"),
                new Pair<>("Switched on for the check: ", "Включено для проверки: "),
                new Pair<>("Report saved: ", "Отчёт сохранён: ")
        );
        // Arabic keys follow the same list and order as the Spanish and Russian tables. Fragment
        // values begin with the Arabic comma, and "%d" again appears exactly once. Parentheses and
        // the ": " endings carry over from the English keys, and the "A" and "B" labels stay in
        // Latin script at the start of their entries.
        ARABIC = MapsKt.mapOf(
                new Pair<>("Wireless CarPlay", "CarPlay اللاسلكي"),
                new Pair<>("Wired CarPlay", "CarPlay السلكي"),
                new Pair<>("Video decoding", "فك ترميز الفيديو"),
                new Pair<>("No: Android has no usable Bluetooth (the head unit's Bluetooth is probably a separate hands-free module). Plug in an external Bluetooth receiver, or use wired CarPlay", "لا: لا يتوفر في Android بلوتوث قابل للاستخدام (على الأرجح أن بلوتوث الوحدة الرئيسية وحدة منفصلة للمكالمات بدون استخدام اليدين). وصّل مستقبِل بلوتوث خارجيًا أو استخدم CarPlay السلكي"),
                new Pair<>("No: this unit's Bluetooth is a vendor implementation that Android cannot use. Plug in an external Bluetooth receiver, or use wired CarPlay with a USB cable", "لا: بلوتوث هذه الوحدة من تنفيذ الشركة المصنّعة ولا يستطيع Android استخدامه. وصّل مستقبِل بلوتوث خارجيًا أو استخدم CarPlay السلكي بكابل USB"),
                new Pair<>("Unknown: turn Bluetooth on and check again", "غير معروف: شغّل البلوتوث وأعد الفحص"),
                new Pair<>("No: apps cannot open a Bluetooth RFCOMM socket", "لا: لا تستطيع التطبيقات فتح مقبس بلوتوث RFCOMM"),
                new Pair<>("No: no Wi-Fi hotspot and no Wi-Fi Direct", "لا: لا توجد نقطة اتصال Wi‑Fi ولا Wi‑Fi Direct"),
                new Pair<>("Yes, connection setups: ", "نعم، طرق الاتصال: "),
                new Pair<>(" (2.4 GHz only, may stutter)", " (2.4 غيغاهرتز فقط، قد يتقطع)"),
                new Pair<>("A system hotspot", "A نقطة اتصال النظام"),
                new Pair<>("B local hotspot", "B نقطة اتصال محلية"),
                new Pair<>("No: no USB host port", "لا: لا يوجد منفذ USB مضيف"),
                new Pair<>("Unknown: no USB host feature but usbfs exists; try plugging in the iPhone", "غير معروف: لا يعلن النظام عن USB مضيف لكن usbfs موجود؛ جرّب توصيل iPhone"),
                new Pair<>("Yes", "نعم"),
                new Pair<>(" (Android 4.x asks for VPN consent once after every full reboot)", " (يطلب Android 4.x الموافقة على VPN مرة واحدة بعد كل إعادة تشغيل كاملة)"),
                new Pair<>("FFmpeg software, %d cores", "FFmpeg برمجي، عدد الأنوية: %d"),
                new Pair<>(", no NEON, likely too slow", "، بدون NEON، وغالبًا بطيء جدًا"),
                new Pair<>(", may not be smooth", "، وقد لا تكون الصورة سلسة"),
                new Pair<>("Hardware H.264: ", "H.264 بالعتاد: "),
                new Pair<>("Software H.264 decoder only; may stutter", "مفكك ترميز H.264 برمجي فقط؛ قد يتقطع"),
                new Pair<>("No H.264 decoder", "لا يوجد مفكك ترميز H.264"),
                new Pair<>("head unit ADB (root)", "ADB وحدة الرأس (root)"),
                new Pair<>("head unit ADB + su", "ADB وحدة الرأس + su"),
                new Pair<>("head unit ADB (system service)", "ADB وحدة الرأس (خدمة النظام)"),
                new Pair<>("System", "النظام"),
                new Pair<>("Bluetooth", "البلوتوث"),
                new Pair<>("IPv6 (optional method, not used by default)", "IPv6 (طريقة اختيارية، غير مستخدمة افتراضيًا)"),
                new Pair<>("Root and privileges", "Root والصلاحيات"),
                new Pair<>("USB and wired", "USB والاتصال السلكي"),
                new Pair<>("Media", "الوسائط"),
                new Pair<>("Display", "الشاشة"),
                new Pair<>("Head unit check", "فحص وحدة الرأس"),
                new Pair<>("Check again", "إعادة الفحص"),
                new Pair<>("Back", "رجوع"),
                new Pair<>("Getting ready…", "جارٍ التحضير…"),
                new Pair<>("Allow QiPlay to modify system settings so it can turn the hotspot on; the check continues when you return", "اسمح لـ QiPlay بتعديل إعدادات النظام حتى يتمكن من تشغيل نقطة الاتصال؛ يستمر الفحص عند عودتك"),
                new Pair<>("Checking…", "جارٍ الفحص…"),
                new Pair<>("Turning Bluetooth on…", "جارٍ تشغيل البلوتوث…"),
                new Pair<>("Bluetooth did not turn on", "لم يتم تشغيل البلوتوث"),
                new Pair<>("Turning Wi-Fi on…", "جارٍ تشغيل Wi‑Fi…"),
                new Pair<>("Wi-Fi did not turn on", "لم يتم تشغيل Wi‑Fi"),
                new Pair<>("This head unit has no Wi-Fi, so Wi-Fi and the hotspot are not switched on (wireless CarPlay needs Wi-Fi)", "لا يحتوي هذا الجهاز على Wi‑Fi، لذلك لا يتم تشغيل Wi‑Fi ولا نقطة الاتصال (يحتاج CarPlay اللاسلكي إلى Wi‑Fi)"),
                new Pair<>("Turning the hotspot on…", "جارٍ تشغيل نقطة الاتصال…"),
                new Pair<>("hotspot", "نقطة الاتصال"),
                new Pair<>("The hotspot stayed off: no permission to modify system settings", "بقيت نقطة الاتصال مطفأة: لا يوجد إذن بتعديل إعدادات النظام"),
                new Pair<>("The hotspot did not turn on (refused or timed out; MIUI and similar also need the Turn on Wi-Fi permission)", "لم يتم تشغيل نقطة الاتصال (رُفض الطلب أو انتهت المهلة؛ تحتاج MIUI والأنظمة المشابهة أيضًا إلى إذن «تشغيل Wi‑Fi»)"),
                new Pair<>("Switched on for the check: ", "تم تشغيله من أجل الفحص: "),
                new Pair<>("Report saved: ", "تم حفظ التقرير: ")
        );
    }
}
