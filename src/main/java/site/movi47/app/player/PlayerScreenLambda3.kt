package site.movi47.app.player

import androidx.compose.runtime.Composer

/** Restart lambda that calls playerScreenContent again with the captured arguments. */
internal class PlayerScreenLambda3(
    private val controller: PlayerController,
    private val text: String,
    private val flag: Boolean,
    private val firstNumber: Int,
    private val secondNumber: Int,
    private val label: String,
    private val thirdNumber: Int,
    private val onClick: Function0<Unit>,
    private val onLongClick: Function0<Unit>,
    private val onChange: Function1<Float, Unit>,
    private val weight: Float,
    private val content: Function2<PlayerController, Boolean, Unit>,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * composer and flags come from each restart call; the three change and default masks are
     * replayed exactly as captured.
     */
    override fun invoke(composer: Composer, flags: Int) {
        // Keep the argument order identical to playerScreenContent's parameters. Several share a
        // type (Int, String, Function0), so a swap still compiles but passes wrong values.
        playerScreenContent(
            controller,
            text,
            flag,
            firstNumber,
            secondNumber,
            label,
            thirdNumber,
            onClick,
            onLongClick,
            onChange,
            weight,
            content,
            changed,
            changed1,
            defaults,
            composer,
            flags,
        )
    }
}
