/*
 * Drives the app's screen stack: each serializable Config pushed onto the navigation becomes a
 * child component in createChild, and that child's callbacks route back into this class's
 * navigation methods. Game and Complete configs carry only a level id or nothing, so the level
 * list and the last result are kept in two fields that are also saved through stateKeeper, letting
 * a restored stack rebuild those screens. A level must be cached before its Game screen is pushed,
 * and the result must be stored before Complete is pushed, which onLevelSelected and
 * onLevelCompleted do in that order. At startup a coroutine on the main dispatcher tries to
 * restore the session and falls back to an anonymous login.
 */
package com.melvenor.navigation

import co.touchlab.kermit.Logger
import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.router.stack.pop
import com.arkivanov.decompose.router.stack.pushNew
import com.arkivanov.decompose.value.Value
import com.melvenor.core.data.remote.ApiClient
import com.melvenor.core.data.repository.AuthRepository
import com.melvenor.core.data.repository.GameRepository
import com.melvenor.core.domain.model.LevelConfig
import com.melvenor.core.domain.model.LevelDefinition
import com.melvenor.core.domain.model.LevelResult
import com.melvenor.core.domain.model.LevelType
import com.melvenor.game.engine.GameEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Корневой компонент с навигацией.
 * Управляет стеком: Levels → Game → Complete, Auth, Profile, Leaderboard.
 */
class RootComponent(
    componentContext: ComponentContext,
    private val gameEngine: GameEngine,
    private val apiClient: ApiClient,
    private val authRepository: AuthRepository,
    private val gameRepository: GameRepository,
) : ComponentContext by componentContext {

    /**
     * Кэш для передачи данных между компонентами; kept in the saved state, as cachedLevels is, so
     * a restored stack finds it.
     */
    private var cachedResult: LevelResult? =
        stateKeeper.consume("cachedResult", LevelResult.serializer())

    private val log = Logger.withTag("Navigation")
    private val navigation = StackNavigation<Config>()
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the scope and its
     * other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * consume returns null when nothing was saved, as on a first launch, so the list starts empty
     * then.
     */
    private var cachedLevels: List<LevelDefinition> =
        stateKeeper.consume("cachedLevels", ListSerializer(LevelDefinition.serializer())) ?: emptyList()

    /**
     * Declared after cachedResult and cachedLevels on purpose: properties initialize in order, and
     * building the stack runs createChild for the initial or restored active config, which must
     * already see both restored fields.
     */
    val childStack: Value<ChildStack<*, Child>> = childStack(
        source = navigation,
        serializer = Config.serializer(),
        initialConfiguration = Config.Levels,
        handleBackButton = true,
        childFactory = ::createChild,
    )

    init {
        log.i { "Запуск приложения" }
        // The register lambdas read the fields when state is saved, so later reassignments of
        // cachedResult and cachedLevels are what get saved.
        stateKeeper.register("cachedResult", LevelResult.serializer()) { cachedResult }
        stateKeeper.register("cachedLevels", ListSerializer(LevelDefinition.serializer())) { cachedLevels }
        // Восстанавливаем сессию, если есть
        scope.launch {
            // Returns true when a stored session was recovered; only on false is a new anonymous
            // session started.
            val restored = authRepository.tryRestoreSession()
            if (!restored) {
                log.i { "Сессия не восстановлена, анонимный вход" }
                authRepository.anonymousLogin()
            }
        }
    }

    /** Переходы между экранами */
    fun onNavigateToAuth() {
        navigation.pushNew(Config.Auth)
    }

    /**
     * Pops Auth, returning to whichever screen pushed it.
     */
    private fun onAuthSuccess() {
        navigation.pop()
    }

    fun onNavigateToProfile() {
        navigation.pushNew(Config.Profile)
    }

    /**
     * The id travels in the config, so the leaderboard can be rebuilt from the saved stack alone.
     */
    fun onNavigateToLeaderboard(levelId: String) {
        navigation.pushNew(Config.Leaderboard(levelId))
    }

    fun onLevelSelected(level: LevelDefinition) {
        // Кэшируем уровни для доступа по ID
        if (level !in cachedLevels) {
            // Membership uses equals, so an equal level is not added twice; a level with the same
            // id but different fields is appended, and the Game lookup by id then finds the
            // earlier one first.
            cachedLevels = cachedLevels + level
        }
        // With Decompose, pushNew does nothing when the active config already equals the new one,
        // so a double tap does not stack two identical Game screens.
        navigation.pushNew(Config.Game(levelId = level.id))
    }

    fun onLevelCompleted(result: LevelResult) {
        // Stored before the push because createChild reads this field to build the Complete
        // screen.
        cachedResult = result
        navigation.pushNew(Config.Complete)
    }

    fun onReplay() {
        // Сбрасываем игру и возвращаемся с экрана Complete
        val stack = childStack.value.items
        // Resets every GameChild in the stack, normally the one just under Complete, so that after
        // the pop the Game screen reappears reset.
        stack.forEach { child ->
            if (child.instance is Child.GameChild) {
                (child.instance as Child.GameChild).component.viewModel.resetGame()
            }
        }
        navigation.pop()
    }

    /**
     * Assumes the stack ends Game, Complete: the first pop removes Complete and the second removes
     * Game, leaving the level list on top.
     */
    fun onBackToLevels() {
        // Pop Complete и Game
        navigation.pop()
        navigation.pop()
    }

    fun setCachedLevels(levels: List<LevelDefinition>) {
        // Replaces the whole list, so levels added earlier through onLevelSelected but absent from
        // the new list are dropped.
        cachedLevels = levels
    }

    internal fun createChild(config: Config, componentContext: ComponentContext): Child {
        return when (config) {
            is Config.Levels -> Child.LevelsChild(
                LevelsComponent(
                    componentContext = componentContext,
                    gameRepository = gameRepository,
                    authRepository = authRepository,
                    onLevelSelected = { level -> onLevelSelected(level) },
                    onLevelsLoaded = { levels -> setCachedLevels(levels) },
                    onNavigateToAuth = { onNavigateToAuth() },
                    onNavigateToProfile = { onNavigateToProfile() },
                ),
            )

            is Config.Game -> {
                // Only levels seen through onLevelSelected or onLevelsLoaded, or restored with the
                // saved state, can be found; for any other id the default level is shown instead.
                val level = cachedLevels.find { it.id == config.levelId }
                    ?: defaultLevel()
                // Example: Config.Game("level_2_3") with no cached match builds the game with
                // defaultLevel, whose id is level_1_1.
                Child.GameChild(
                    GameComponent(
                        componentContext = componentContext,
                        gameEngine = gameEngine,
                        level = level,
                        onCompleted = { result -> onLevelCompleted(result) },
                    ),
                )
            }

            is Config.Complete -> {
                // Complete carries no data in its config, so the result lives in this field and its
                // saved state; with neither, this throws.
                val result = cachedResult
                    ?: error("Нет результата для Complete экрана")
                // Replay, back and leaderboard actions all lead back into this class's navigation
                // methods.
                Child.CompleteChild(
                    LevelCompleteComponent(
                        componentContext = componentContext,
                        gameRepository = gameRepository,
                        result = result,
                        onReplay = { onReplay() },
                        onBackToLevels = { onBackToLevels() },
                        onLeaderboard = { onNavigateToLeaderboard(it) },
                    ),
                )
            }

            is Config.Auth -> Child.AuthChild(
                AuthComponent(
                    componentContext = componentContext,
                    authRepository = authRepository,
                    onAuthSuccess = { onAuthSuccess() },
                    onBack = { navigation.pop() },
                ),
            )

            is Config.Profile -> Child.ProfileChild(
                ProfileComponent(
                    componentContext = componentContext,
                    apiClient = apiClient,
                    onBack = { navigation.pop() },
                ),
            )

            is Config.Leaderboard -> Child.LeaderboardChild(
                LeaderboardComponent(
                    componentContext = componentContext,
                    gameRepository = gameRepository,
                    authRepository = authRepository,
                    levelId = config.levelId,
                    onBack = { navigation.pop() },
                ),
            )
        }
    }

    /** Уровень по умолчанию */
    private fun defaultLevel(): LevelDefinition = LevelDefinition(
        id = "level_1_1",
        type = LevelType.SINGLE_BUTTON,
        chapter = 1,
        orderInChapter = 1,
        config = LevelConfig.SingleButton(requiredClicks = 10),
        themeId = "default",
    )

    /** Конфигурация дочерних компонентов */
    @Serializable
    sealed interface Config {
        // Every config is serializable because childStack saves the configs and restores the stack
        // from them.
        @Serializable
        data object Levels : Config

        @Serializable
        data class Game(val levelId: String) : Config

        @Serializable
        data object Complete : Config

        @Serializable
        data object Auth : Config

        @Serializable
        data object Profile : Config

        @Serializable
        data class Leaderboard(val levelId: String) : Config
    }

    /** Дочерний компонент */
    sealed class Child {
        /**
         * Each Child wraps one component type, so code reading the stack can tell screens apart by
         * type, as onReplay does for GameChild.
         */
        data class LevelsChild(val component: LevelsComponent) : Child()
        data class GameChild(val component: GameComponent) : Child()
        data class CompleteChild(val component: LevelCompleteComponent) : Child()
        data class AuthChild(val component: AuthComponent) : Child()
        data class ProfileChild(val component: ProfileComponent) : Child()
        data class LeaderboardChild(val component: LeaderboardComponent) : Child()
    }
}
