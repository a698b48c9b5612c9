package seven.syria.music.sh;

// SKELETON (issue 5)
interface AudioCacheListener
{
}
