/*
 * Renders a named composable from a Kotlin file and reports the outcome as a success carrying the
 * RenderResult, or as an error with a status code. The name-based render resolves the PSI file,
 * its module and the matching preview element under read actions, then hands off to the
 * element-based render. That overload can compile the file with fast preview and push the output
 * onto the build target's class loader overlays. It then turns the preview element into an
 * in-memory XML file, renders it with a configuration hook, waits for the result, and checks
 * logged errors in a fixed order before deciding on success.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.compile.fast.isSuccess
import com.android.tools.configurations.Configuration
import com.android.tools.idea.common.model.NlModel
import com.android.tools.idea.compose.preview.AnnotationFilePreviewElementFinder
import com.android.tools.idea.compose.preview.ComposeAdapterLightVirtualFile
import com.android.tools.idea.editors.fast.FastPreviewManager
import com.android.tools.idea.preview.rendering.createRenderResultFuture
import com.android.tools.idea.rendering.AndroidBuildTargetReference
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.idea.rendering.RenderUtils
import com.android.tools.idea.rendering.errors.ComposeRenderErrorContributor
import com.android.tools.idea.rendering.errors.ui.RenderErrorModel
import com.android.tools.idea.rendering.isSuccess
import com.android.tools.idea.uibuilder.model.NlComponentRegistrar
import com.android.tools.idea.util.androidFacet
import com.android.tools.preview.ComposePreviewElementInstance
import com.android.tools.preview.applyTo
import com.android.tools.rendering.ProblemSeverity
import com.android.tools.rendering.RenderAsyncActionExecutor.RenderingTopic
import com.android.tools.rendering.RenderResult
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.ERROR_COMPILATION_FAILED
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.ERROR_COMPONENT_NOT_FOUND
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.ERROR_FILE_NOT_FOUND
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.ERROR_MODULE_NOT_FOUND
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.ERROR_RENDER_FAILED
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.UNKNOWN_RENDER_ERROR
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.PsiTreeUtil
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.jetbrains.android.facet.AndroidFacet
import org.jetbrains.android.uipreview.ModuleClassLoaderOverlays
import org.jetbrains.kotlin.fileClasses.JvmFileClassUtil
import org.jetbrains.kotlin.idea.base.util.GenericPsiUtils
import org.jetbrains.kotlin.idea.core.util.toPsiFile
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

/**
 * The suppression covers every member of this singleton, which has no fields, so calls share no
 * state of their own beyond the project services they look up.
 */
@Suppress("UnstableApiUsage")
object ComposeRenderer {
    /**
     * Renderer responses for rendering compose components.
     *
     * It may be a fatal error or a success response with the associated [RenderResult]
     */
    sealed interface ComposeRendererResponse {
        /** The compilation duration in ms */
        val compilationDurationMs: Long

        /** Success response with the [renderResult]. */
        data class Success(
            val successMessage: String,
            val renderResult: RenderResult,
            override val compilationDurationMs: Long,
            val isRound: Boolean = false,
        ) : ComposeRendererResponse

        /** Fatal error such as rendering, compilation or missing files. */
        data class Error(
            val errorMessage: String,
            val status: RenderError,
            override val compilationDurationMs: Long = 0,
        ) : ComposeRendererResponse
    }

    /**
     * Renders the composable provided by rendering the first `@Preview` annotation that was found
     * in the [virtualFile].
     *
     * @return a [ComposeRendererResponse] describing the outcome of the render.
     */
    suspend fun render(
        project: Project,
        composableName: String,
        virtualFile: VirtualFile,
        shouldCompileFile: Boolean = false,
        useLayoutScanner: Boolean = false,
        showDecorations: Boolean = false,
        customViewInfoParser: ((Any) -> List<ViewInfo>)? = null,
        nlModelConsumer: ((model: NlModel) -> Unit)? = null,
        renderTopic: RenderingTopic = RenderingTopic.NOT_SPECIFIED,
    ): ComposeRendererResponse {
        // PSI access needs a read action, and a null result means the file has no PSI in this
        // project, which is reported as ERROR_FILE_NOT_FOUND.
        val psiFile =
            readAction { virtualFile.toPsiFile(project) } ?: run {
                return@render ComposeRendererResponse.Error(
                    "Failed to get PSI file.",
                    ERROR_FILE_NOT_FOUND,
                )
            }

        // The module comes from the PSI file, so a file that belongs to no module stops here with
        // ERROR_MODULE_NOT_FOUND.
        val module =
            readAction { GenericPsiUtils.getModule(psiFile) } ?: run {
                return@render ComposeRendererResponse.Error(
                    "Failed to get module.",
                    ERROR_MODULE_NOT_FOUND,
                )
            }

        // Despite its name, this holds a resolved preview element instance rather than a string;
        // it is null when no function has this name or none of the file's previews matches its
        // qualified name.
        val composableFqn =
            psiFile.findPreviewElement(
                project,
                composableName,
            ) ?: run {
                return@render ComposeRendererResponse.Error(
                    "Failed to find preview element.",
                    ERROR_COMPONENT_NOT_FOUND,
                )
            }

        // Every flag and callback is passed through unchanged to the element-based overload.
        return render(
            project,
            composableFqn,
            psiFile,
            module,
            shouldCompileFile,
            useLayoutScanner,
            showDecorations,
            customViewInfoParser,
            nlModelConsumer,
            renderTopic,
        )
    }

    /**
     * Renders the given element
     *
     * @return a [ComposeRendererResponse] describing the outcome of the render.
     */
    suspend fun render(
        project: Project,
        previewElement: ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>,
        psiFile: PsiFile,
        module: Module,
        shouldCompileFile: Boolean = false,
        useLayoutScanner: Boolean = false,
        showDecorations: Boolean = false,
        customViewInfoParser: ((Any) -> List<ViewInfo>)? = null,
        nlModelConsumer: ((model: NlModel) -> Unit)? = null,
        renderTopic: RenderingTopic = RenderingTopic.NOT_SPECIFIED,
    ): ComposeRendererResponse {
        // Stays 0 when compilation is skipped, so those responses report 0 ms.
        var compilationDurationMs = 0L
        // Without an Android facet nothing can render; this returns with ERROR_COMPILATION_FAILED
        // and the default duration of 0.
        val facet = module.androidFacet ?: run {
            return@render ComposeRendererResponse.Error(
                "Failed to obtain RenderResult.",
                ERROR_COMPILATION_FAILED,
            )
        }

        if (shouldCompileFile) {
            val fastPreviewManager = FastPreviewManager.getInstance(project)
            // The same build reference is used for the compile request and for the overlay lookup
            // below, so the compiled output is attached to the class loader of the target that was
            // compiled.
            val buildReference = BuildTargetReference.from(module, psiFile.virtualFile)

            // Wall-clock timing wraps only compileRequest; for example, a start of 1000 and an end
            // of 1850 give 850 ms.
            val startTime = System.currentTimeMillis()
            // The compile request yields its result together with the output path that holds the
            // compiled classes.
            val (fastPreviewCompileResult, outputPath) =
                fastPreviewManager.compileRequest(psiFile, buildReference)
            compilationDurationMs = System.currentTimeMillis() - startTime

            // A failed compile returns before the overlays are touched, so the class loader state
            // is left as it was and the measured time is still reported.
            if (!fastPreviewCompileResult.isSuccess) {
                return@render ComposeRendererResponse.Error(
                    errorMessage = "The file ${psiFile.name} failed to compile",
                    status = ERROR_COMPILATION_FAILED,
                    compilationDurationMs = compilationDurationMs,
                )
            }

            // Pushing outputPath as an overlay lets the following render load the freshly compiled
            // classes.
            val manager = ModuleClassLoaderOverlays.getInstance(buildReference)
            manager.pushOverlayPath(Path.of(outputPath))
        }

        val renderResultFuture =
            getRenderResultFuture(
                project,
                previewElement,
                facet,
                psiFile.virtualFile,
                useLayoutScanner,
                showDecorations,
                customViewInfoParser,
                nlModelConsumer,
                renderTopic,
            )
        // Blocks for at most one minute; CompletableFuture.get throws TimeoutException after that,
        // and the exception propagates out of render.
        val renderResult = renderResultFuture.get(1, TimeUnit.MINUTES)

        // Logged errors are examined before isSuccess, in this order: compose-specific issues,
        // then the missing ComposeViewAdapter, then the first error message that has a throwable;
        // the first check that matches decides the response.
        val logger = renderResult!!.logger
        if (logger.hasErrors()) {
            val composeErrors = ComposeRenderErrorContributor.reportComposeErrors(logger)
            if (composeErrors.isNotEmpty()) {
                // Each issue becomes a text block, and blocks are separated by a blank line.
                val errorText =
                    composeErrors.joinToString("\n\n") { error -> issueToText(error) }
                return@render ComposeRendererResponse.Error(
                    "Preview has Render Errors:\n$errorText",
                    ERROR_RENDER_FAILED,
                    compilationDurationMs,
                )
            }

            // When the ComposeViewAdapter class cannot be loaded, the preview cannot be hosted, so
            // the render is reported as failed without further detail.
            if (
                logger.missingClasses.contains(
                    "androidx.compose.ui.tooling.ComposeViewAdapter"
                )
            ) {
                return@render ComposeRendererResponse.Error(
                    "Missing ComposeViewAdapter unable to render",
                    ERROR_RENDER_FAILED,
                    compilationDurationMs,
                )
            }

            // Error messages without a throwable are skipped here; if every logged error lacks
            // one, control falls through to the isSuccess check.
            val renderError =
                logger.messages.firstOrNull {
                    it.severity == ProblemSeverity.ERROR && it.throwable != null
                }
            if (renderError != null) {
                val error = renderError.throwable
                return@render ComposeRendererResponse.Error(
                    "Preview has Render Errors:\n${error?.stackTraceToString()}",
                    ERROR_RENDER_FAILED,
                    compilationDurationMs,
                )
            }
        }

        // Reached when the logger has no errors or none of the three checks matched.
        if (renderResult.isSuccess) {
            val configuration = renderResult.renderContext?.configuration
            val device = configuration?.device
            // Defaults to false when the render context, configuration or device is null.
            val isRound = device?.isScreenRound ?: false
            return@render ComposeRendererResponse.Success(
                "Successfully rendered ${previewElement.methodFqn}",
                renderResult,
                compilationDurationMs,
                isRound,
            )
        }

        // Either value may be null, and each part is appended only when present; for example, a
        // null exception and the message "x" give "…preview.\nError message: x".
        val exception = renderResult.renderResult.exception
        val message = renderResult.renderResult.errorMessage
        return@render ComposeRendererResponse.Error(
            "There was an error while trying to render the preview." +
                (if (exception == null) "" else " Stack trace:\n${exception.stackTraceToString()}") +
                if (message == null) "" else "\nError message: $message",
            UNKNOWN_RENDER_ERROR,
            compilationDurationMs,
        )
    }

    /** Finds the FQN for the preview. */
    suspend fun getPreviewFqn(psiFile: PsiFile, composableName: String): String? = readAction {
        // Only Kotlin files are searched; any other PSI file yields null.
        if (psiFile !is KtFile) return@readAction null

        // The whole tree is walked in document order and the first function with this simple name
        // wins, so a later function with the same name is never chosen.
        val ktNamedFunction =
            SyntaxTraverser.psiTraverser(psiFile)
                .filter(KtNamedFunction::class.java)
                .firstOrNull { it.name == composableName }
            ?: return@readAction null

        // Finds the nearest enclosing class or object; a top-level function has none.
        val containingObject = PsiTreeUtil.getParentOfType(ktNamedFunction, KtClassOrObject::class.java)
        // Top-level functions fall back to the file's JVM facade class, for example com.x.FooKt
        // for Foo.kt in package com.x, giving com.x.FooKt.MyPreview.
        val functionClass =
            containingObject?.fqName?.asString()
                ?: JvmFileClassUtil.getFileClassInfoNoResolve(psiFile).facadeClassFqName.asString()

        // An empty class name yields the bare composable name with no leading dot.
        return@readAction if (functionClass.isEmpty()) composableName else "$functionClass.$composableName"
    }

    /** Returns a future for the [RenderResult] of the given [previewElement]. */
    private fun getRenderResultFuture(
        project: Project,
        previewElement: ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>,
        facet: AndroidFacet,
        file: VirtualFile,
        useLayoutScanner: Boolean,
        showDecorations: Boolean,
        customViewInfoParser: ((Any) -> List<ViewInfo>)?,
        nlModelConsumer: ((NlModel) -> Unit)?,
        renderTopic: RenderingTopic,
    ): CompletableFuture<RenderResult?> {
        // The preview element is serialized to layout XML text, which is the form the render
        // pipeline takes as input.
        val renderedElement = previewElement.toPreviewXml().buildString()
        // One in-memory file instance is shared by the render and by the NlModel created in the
        // configure hook, so both refer to the same file.
        val renderedElementFile =
            ComposeAdapterLightVirtualFile("renderedPreviewElement.xml", renderedElement, file)
        // The configure lambda receives the render's configuration and applies the preview
        // settings to it before rendering.
        return createRenderResultFuture(
            facet,
            renderedElementFile,
            useLayoutScanner = useLayoutScanner,
            customViewInfoParser = customViewInfoParser,
            showDecorations = showDecorations,
            configure = { configuration ->
                applyPreviewConfiguration(
                    previewElement = previewElement,
                    nlModelConsumer = nlModelConsumer,
                    project = project,
                    facet = facet,
                    file = file,
                    renderedElementFile = renderedElementFile,
                    configuration = configuration,
                )
            },
            renderTopic = renderTopic,
        )
    }

    /** Finds the preview element for the renderer */
    suspend fun PsiFile.findPreviewElement(
        project: Project,
        composableName: String,
    ): ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>? {
        // Returns null when the file is not Kotlin or has no function with this name.
        val composableFqn: String =
            getPreviewFqn(this, composableName) ?: return@findPreviewElement null
        val file = virtualFile
        // All annotated previews in the file are collected and then matched by their qualified
        // method name.
        val previewElements =
            AnnotationFilePreviewElementFinder.findPreviewElements(project, file)
        val preview = previewElements.firstOrNull { it.methodFqn == composableFqn }
        // Resolving can produce several instances; only the first is kept, and the result is null
        // when there are none.
        return preview?.resolve()?.firstOrNull()
    }

    /** Creates a NlModel for the given preview element */
    private fun createNlModelForPreviewElement(
        parentDisposable: Disposable,
        facet: AndroidFacet,
        file: VirtualFile,
        renderedElementFile: VirtualFile,
        configuration: Configuration,
    ): NlModel {
        // The caller passes the project as parentDisposable, so the model is disposed no later
        // than the project.
        return NlModel.Builder(
                parentDisposable,
                AndroidBuildTargetReference.from(facet, file),
                renderedElementFile,
                configuration,
            )
            .withComponentRegistrar(NlComponentRegistrar)
            .withXmlProvider { project, virtualFile: VirtualFile ->
                val xmlFile = NlModel.getDefaultFile(project, virtualFile)
                // Tagging the XML file with the facet's module lets module lookups on the light
                // XML resolve to the module being rendered.
                xmlFile.putUserData(ModuleUtilCore.KEY_MODULE, facet.module)
                return@withXmlProvider xmlFile
            }
            .build()
    }

    /** Converts the issue to text */
    private fun issueToText(issue: RenderErrorModel.Issue): CharSequence {
        // Empty when the issue carries no throwable, and in that case the hint below is skipped
        // too.
        val stackTrace = issue.throwable?.stackTraceToString() ?: ""
        val hint: String? = issue.throwable?.let { ComposeRenderErrorContributor.getHint(it) }
        val hintText = if (hint != null) "\nHint:\n$hint" else ""
        // Summary, HTML content, stack trace and optional hint are joined with newlines, in that
        // order.
        return "${issue.summary}\n${issue.htmlContent}\n$stackTrace$hintText"
    }

    /** Applies the preview configuration changes in the given [configuration]. */
    private fun applyPreviewConfiguration(
        previewElement: ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>,
        nlModelConsumer: ((NlModel) -> Unit)?,
        project: Project,
        facet: AndroidFacet,
        file: VirtualFile,
        renderedElementFile: VirtualFile,
        configuration: Configuration,
    ) {
        // The cache for this configuration is cleared before the preview settings are applied, so
        // cached data from an earlier render is not reused.
        RenderUtils.clearCache(listOf(configuration))

        // Copies the preview element's parameters onto the configuration; the reads below depend
        // on this having run first.
        previewElement.applyTo(configuration)

        // Read the theme and device once the preview configuration has been applied.
        configuration.theme
        configuration.device

        // A model is built only when a consumer is given, and it is created after the
        // configuration has been applied so that it sees the final settings.
        nlModelConsumer?.invoke(
            createNlModelForPreviewElement(project, facet, file, renderedElementFile, configuration)
        )
    }
}
